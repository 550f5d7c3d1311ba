// Stand-in for the Cosmic platform's kd.bos.form.field.events.BeforeF7SelectEvent: before a basedata field's F7 list opens;
// listeners change the list's show parameter, add filters or cancel.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final int row;
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private final String sourceMethod;
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row, IDataEntityProperty property, FormShowParameter formShowParameter,
            String sourceMethod) {
        super(source);
        this.row = row;
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.sourceMethod = sourceMethod;
    }

    /** How the F7 was asked for: "click" (the F7 button), "getLookUpList" (typing), ... */
    public String getSourceMethod() {
        return sourceMethod;
    }

    public int getRow() {
        return row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters == null ? new ArrayList<QFilter>() : customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
