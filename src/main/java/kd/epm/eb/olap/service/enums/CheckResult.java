package kd.epm.eb.olap.service.enums;

/**
 * 规则执行前的检查结果：交给哪个引擎计算，或因锁定跳过
 */
public enum CheckResult {
    /** 简单规则，多维库计算 */
    OlapCalc,
    /** 复杂规则，algo 引擎计算 */
    AlgoCalc,
    /** 执行范围全部锁定 */
    AllDataLock,
    /** 执行范围部分锁定 */
    PartDataLock
}
