package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * 实数
 */
public class NumberExpr implements IExpress {

    private final String text;

    public NumberExpr(String text) {
        this.text = text;
    }

    @Override
    public String toMdx() {
        return text;
    }

    @Override
    public boolean checkRightHasNumber() {
        return true;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> range, Evaluator evaluator) {
        return null;
    }

    @Override
    public BigDecimal evaluate(Map<String, String> cell, Evaluator evaluator) {
        return new BigDecimal(text);
    }
}
