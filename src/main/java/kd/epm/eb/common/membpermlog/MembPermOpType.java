package kd.epm.eb.common.membpermlog;

/**
 * 维度成员权限的操作类型（记录操作日志用）
 */
public enum MembPermOpType {
    IMPORT,
    DEL
}
