// Stand-in for the Cosmic platform's kd.bos.list.ListShowParameter: the show parameter of a list form (the entity it
// lists, its filter, F7 options). Options nothing here reads (look-up, approved / used rows only, the row to select)
// are not kept.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean mustInput;
    private final ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setLookUp(Boolean lookUp) {
    }

    public void setShowApproved(Boolean showApproved) {
    }

    public void setShowUsed(Boolean showUsed) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setSelectedRow(Object selectedRow) {
    }

    // The rows already selected when an F7 list opens.
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    protected void describeMore(StringBuilder sb) {
        sb.append(" list=").append(billFormId);
        if (multiSelect) {
            sb.append(" multi");
        }
        if (!listFilterParameter.getQFilters().isEmpty()) {
            sb.append(" filter=").append(listFilterParameter.getQFilters());
        }
    }
}
