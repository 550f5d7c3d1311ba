package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 申报单上一个分录（一个申报模板）的配置：模板、分录的列、维度列的标识
 */
public class EntryTemplateConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private long templateID;
    private List<BaseColumn> entryColumns = new ArrayList<>(16);
    private List<String> dimKeysList = new ArrayList<>(8);

    public long getTemplateID() {
        return templateID;
    }

    public List<BaseColumn> getEntryColumns() {
        return entryColumns;
    }

    public List<String> getDimKeysList() {
        return dimKeysList;
    }
}
