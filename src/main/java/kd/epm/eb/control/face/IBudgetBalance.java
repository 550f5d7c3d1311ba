package kd.epm.eb.control.face;

import java.math.BigDecimal;

/**
 * 一个维度组合上的预算余额
 */
public interface IBudgetBalance {

    /** 维度上的成员编码 */
    String getMember(String dimNumber);

    BigDecimal getBalance();
}
