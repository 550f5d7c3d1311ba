// Stand-in for the Cosmic platform's kd.bos.form.ShowFormHelper: builds the show parameter of a list (F7) form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setMultiSelect(isMultiSelect);
        p.setLookUp(true);
        p.setShowApproved(isShowApproved);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
