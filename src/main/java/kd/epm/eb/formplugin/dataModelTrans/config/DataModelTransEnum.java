package kd.epm.eb.formplugin.dataModelTrans.config;

/**
 * 体系传输（导出、导入）涉及的表单
 */
public enum DataModelTransEnum {
    /** 视图成员 */
    viewmember("eb_viewmember"),
    /** 自定义维度成员 */
    userdefine("epm_userdefinedmembertree");

    private final String formID;

    DataModelTransEnum(String formID) {
        this.formID = formID;
    }

    public String getFormID() {
        return formID;
    }
}
