package kd.epm.eb.common.enums;

/**
 * 维度成员数据权限的类型
 */
public enum DataPermTypeEnum {
    /** 读 */
    READ,
    /** 写 */
    WRITE
}
