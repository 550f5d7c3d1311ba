package kd.epm.eb.common.enums;

/**
 * 引入方式（引入页面单选组的值）
 */
public enum ImportEnum {
    /** 新增：已存在的编码报错 */
    IMPORTTYPE_ADD("1"),
    /** 新增并更新：已存在的编码更新 */
    IMPORTTYPE_ADDANDUPADTA("2");

    private final String index;

    ImportEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
