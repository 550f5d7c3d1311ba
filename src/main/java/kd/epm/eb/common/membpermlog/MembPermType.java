package kd.epm.eb.common.membpermlog;

/**
 * 维度成员权限操作日志的对象类型
 */
public enum MembPermType {
    /** 数据权限分配记录（维度及维度组合上的授权） */
    DAG
}
