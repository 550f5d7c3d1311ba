package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 维度成员界面的操作，及触发它的按钮 key
 */
public enum DimMembActionEnum {
    /** 新增下级成员 */
    ADDCHILD("btn_addmember"),
    /** 修改成员 */
    EDIT("btn_editmember"),
    /** 视图成员粘贴 */
    VIEW_PASTE("btn_paste"),
    /** 按行政组织更新组织成员名称 */
    NAME_BY_ADMINORG("btn_adminorg"),
    /** 按业务单元更新组织成员名称 */
    NAME_BY_BUSORG("btn_busorg"),
    /** 按成本中心更新组织成员名称 */
    NAME_BY_COSTORG("btn_costorg");

    private final String key;

    DimMembActionEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
