package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * 成员引用 [维度].[成员] 或多个维度的组合 [维度].[成员].[维度].[成员]，未给出的维度取当前单元格的成员；或关键字（null）
 */
public class WordExpr implements IExpress {

    private static final Pattern NAME = Pattern.compile("\\[([^\\]]*)\\]");

    private final String text;

    private final Map<String, String> members = new LinkedHashMap<>(4);

    public WordExpr(String text) {
        this.text = text;
        Matcher matcher = NAME.matcher(text);
        String dimension = null;
        while (matcher.find()) {
            if (dimension == null) {
                dimension = matcher.group(1);
            } else {
                members.put(dimension, matcher.group(1));
                dimension = null;
            }
        }
    }

    @Override
    public String toMdx() {
        return text;
    }

    @Override
    public boolean checkRightHasNumber() {
        return false;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> range, Evaluator evaluator) {
        return members.isEmpty() ? null : evaluator.collectRange(range, members);
    }

    @Override
    public BigDecimal evaluate(Map<String, String> cell, Evaluator evaluator) {
        if (members.isEmpty()) {
            return null;
        }
        Map<String, String> ref = new HashMap<>(cell);
        ref.putAll(members);
        return evaluator.getValue(ref);
    }
}
