package kd.epm.eb.formplugin.rulebatch;

/**
 * 打开规则批量包的方式
 */
public enum OpenRuleBatchPojoTypeEnum {
    /** 新增 */
    NEW,
    /** 打开已有的 */
    OPEN,
    /** 复制已有的为新的 */
    COPY
}
