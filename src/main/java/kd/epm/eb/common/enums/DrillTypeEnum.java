package kd.epm.eb.common.enums;

/**
 * 表格行的钻取类型：非钻取行、钻取（到另一维度）行
 */
public enum DrillTypeEnum {
    NONE(0),
    DEFAULT(1);

    private final int index;

    DrillTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
