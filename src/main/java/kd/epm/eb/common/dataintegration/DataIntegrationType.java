package kd.epm.eb.common.dataintegration;

/**
 * 数据集成方向：输入（外部系统到本系统）、输出（本系统到外部系统）
 */
public enum DataIntegrationType {
    INPUT("1"), OUTPUT("2");

    private final String val;

    DataIntegrationType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /** 按值取方向，未知值为 null */
    public static DataIntegrationType getTypeByVal(String val) {
        for (DataIntegrationType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
