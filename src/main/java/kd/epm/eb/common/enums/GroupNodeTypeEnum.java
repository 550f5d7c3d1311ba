package kd.epm.eb.common.enums;

/**
 * 表格分组节点的形状：无（叶子）、可展开、可收起
 */
public enum GroupNodeTypeEnum {
    NONE(0),
    EXPEND(1),
    COLLAPSE(2);

    private final int index;

    GroupNodeTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
