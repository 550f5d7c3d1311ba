package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 维度成员的操作
 */
public enum DimMembActionEnum {
    /** 新增下级成员 */
    ADDCHILD
}
