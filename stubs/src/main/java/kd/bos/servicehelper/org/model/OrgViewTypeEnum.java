// Stand-in for the Cosmic platform's kd.bos.servicehelper.org.model.OrgViewTypeEnum: the organisation views; an org
// row of the store takes part in a view through its "structure" entry rows' "view" value (the view type below).
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ADMINISTRATIVE("01"), IS_ORGUNIT("02");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
