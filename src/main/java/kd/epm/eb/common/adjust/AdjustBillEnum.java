package kd.epm.eb.common.adjust;

/**
 * 调整单的种类，决定取数服务
 */
public enum AdjustBillEnum {
    /** 费用预算调整单 */
    EXPENSE
}
