package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * 二元运算：= 为规则（左式为写入的成员，右式为计算的值），+ - * / 为四则运算。
 * 加减时没有数据的一侧按 0 计，两侧都没有数据时没有数据；乘除时任一侧没有数据（或除数为 0）时没有数据。
 */
public class BinaryExpr implements IExpress {

    private final String operator;
    private final IExpress left;
    private final IExpress right;

    public BinaryExpr(String operator, IExpress left, IExpress right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public IExpress getRight() {
        return right;
    }

    @Override
    public String toMdx() {
        return left.toMdx() + " " + operator + " " + right.toMdx();
    }

    @Override
    public boolean checkRightHasNumber() {
        return left.checkRightHasNumber() || right.checkRightHasNumber();
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> range, Evaluator evaluator) {
        if ("=".equals(operator)) {
            return right.analyzeRange(range, evaluator);
        }
        Map<String, Set<String>> a = left.analyzeRange(range, evaluator);
        Map<String, Set<String>> b = right.analyzeRange(range, evaluator);
        if (a == null || b == null) {
            return null;
        }
        Map<String, Set<String>> union = new HashMap<>(a);
        MapUtils.mergeMap(b, union);
        return union;
    }

    @Override
    public BigDecimal evaluate(Map<String, String> cell, Evaluator evaluator) {
        if ("=".equals(operator)) {
            return right.evaluate(cell, evaluator);
        }
        BigDecimal a = left.evaluate(cell, evaluator);
        BigDecimal b = right.evaluate(cell, evaluator);
        switch (operator) {
            case "+":
            case "-":
                if (a == null && b == null) {
                    return null;
                }
                a = a == null ? BigDecimal.ZERO : a;
                b = b == null ? BigDecimal.ZERO : b;
                return "+".equals(operator) ? a.add(b) : a.subtract(b);
            case "*":
                return a == null || b == null ? null : a.multiply(b);
            default:
                return a == null || b == null || b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL64);
        }
    }
}
