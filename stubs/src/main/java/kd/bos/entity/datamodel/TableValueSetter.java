// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.TableValueSetter: rows of values (by field) to add to an
// entry in one go (AbstractFormDataModel.batchCreateNewEntryRow).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final String[] fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = fields;
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    public String[] getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
