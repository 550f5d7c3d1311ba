package kd.epm.eb.common.formula;

import java.math.BigDecimal;

/**
 * 计算列公式的表达式：在上下文（表格的一行）上求值
 */
public interface Iexpression {

    void setContext(SheetExpressionContext context);

    BigDecimal calculate();
}
