package kd.epm.eb.common.pojo;

/**
 * 树的批量操作：全部展开、全部收起
 */
public enum TreeActionType {
    EXPALL,
    CLOSEALL
}
