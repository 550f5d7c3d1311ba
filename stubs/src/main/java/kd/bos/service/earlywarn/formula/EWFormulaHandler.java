// Stand-in for the Cosmic platform's kd.bos.service.earlywarn.formula.EWFormulaHandler: evaluates the early-warning
// schedule's formula condition on a row. The formula: fields (dotted paths), numbers, 'text' or "text", true/false/null,
// + - * /, comparisons = == != <> > >= < <=, and/&&, or/||, not/!, parentheses.
package kd.bos.service.earlywarn.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.orm.store.RowFilter;
import kd.bos.service.earlywarn.var.IVariableMode;
import kd.bos.service.earlywarn.var.SourceFieldVariable;

public class EWFormulaHandler {

    private static final Set<String> WORDS = new HashSet<>(Arrays.asList(
            "and", "or", "not", "true", "false", "null"));

    private final List<String> tokens;
    private int pos;
    private DynamicObject row;

    public EWFormulaHandler(EarlyWarnContext context, BillEntityType entityType) {
        this.tokens = tokenize(context.getWarnSchedule().getWarnCondition().getFormulaCondition().getExpression());
    }

    /** The source fields the formula reads. */
    public List<IVariableMode> getVars() {
        Set<String> names = new LinkedHashSet<>();
        for (String t : tokens) {
            if (isIdentifier(t)) {
                names.add(t);
            }
        }
        List<IVariableMode> vars = new ArrayList<>();
        for (String name : names) {
            vars.add(new SourceFieldVariable(name));
        }
        return vars;
    }

    /** The formula's value on the row (a Boolean for a condition). */
    public synchronized Object getValue(Map<String, DynamicProperty> fieldProps, DynamicObject row) {
        this.row = row;
        this.pos = 0;
        Object v = or();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in formula " + tokens);
        }
        return v;
    }

    private Object or() {
        Object v = and();
        while (accept("or") || accept("||")) {
            boolean right = truth(and());
            v = truth(v) || right;
        }
        return v;
    }

    private Object and() {
        Object v = not();
        while (accept("and") || accept("&&")) {
            boolean right = truth(not());
            v = truth(v) && right;
        }
        return v;
    }

    private Object not() {
        if (accept("not") || accept("!")) {
            return !truth(not());
        }
        return compare();
    }

    private Object compare() {
        Object left = add();
        String[] ops = {"==", "=", "!=", "<>", ">=", "<=", ">", "<"};
        for (String op : ops) {
            if (accept(op)) {
                Object right = add();
                if ("=".equals(op) || "==".equals(op)) {
                    return same(left, right);
                }
                if ("!=".equals(op) || "<>".equals(op)) {
                    return !same(left, right);
                }
                if (left == null || right == null) {
                    return false;
                }
                int c = order(left, right);
                return ">".equals(op) ? c > 0 : "<".equals(op) ? c < 0 : ">=".equals(op) ? c >= 0 : c <= 0;
            }
        }
        return left;
    }

    private Object add() {
        Object v = mul();
        while (true) {
            if (accept("+")) {
                Object r = mul();
                v = number(v) != null && number(r) != null ? number(v).add(number(r)) : str(v) + str(r);
            } else if (accept("-")) {
                v = num(v).subtract(num(mul()));
            } else {
                return v;
            }
        }
    }

    private Object mul() {
        Object v = unary();
        while (true) {
            if (accept("*")) {
                v = num(v).multiply(num(unary()));
            } else if (accept("/")) {
                v = num(v).divide(num(unary()), MathContext.DECIMAL64);
            } else {
                return v;
            }
        }
    }

    private Object unary() {
        if (accept("-")) {
            return num(unary()).negate();
        }
        if (accept("(")) {
            Object v = or();
            expect(")");
            return v;
        }
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Formula ends too early: " + tokens);
        }
        String t = tokens.get(pos++);
        char c = t.charAt(0);
        if (c == '\'' || c == '"') {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(c) || c == '.') {
            return new BigDecimal(t);
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return Boolean.valueOf(t.toLowerCase());
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if (isIdentifier(t)) {
            return field(t);
        }
        throw new IllegalArgumentException("Unexpected '" + t + "' in formula " + tokens);
    }

    private Object field(String name) {
        return RowFilter.plain(row.get(name));
    }

    private boolean accept(String t) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) {
            throw new IllegalArgumentException("Expected '" + t + "' in formula " + tokens);
        }
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && (b == null || "".equals(b)) || b == null && "".equals(a);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        return str(a).equals(str(b));
    }

    private static int order(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return str(a).compareTo(str(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static BigDecimal num(Object v) {
        BigDecimal n = number(v);
        if (n == null) {
            return BigDecimal.ZERO;
        }
        return n;
    }

    private static String str(Object v) {
        return v == null ? "" : v.toString();
    }

    private static boolean isIdentifier(String t) {
        char c = t.charAt(0);
        return (Character.isLetter(c) || c == '_') && !WORDS.contains(t.toLowerCase());
    }

    private static List<String> tokenize(String text) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed text in formula: " + text);
                }
                out.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                int j = i;
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'
                        || text.charAt(j) == '.')) {
                    j++;
                }
                out.add(text.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals(">=") || two.equals("<=")
                        || two.equals("&&") || two.equals("||")) {
                    out.add(two);
                    i += 2;
                } else {
                    out.add(String.valueOf(c));
                    i++;
                }
            }
        }
        return out;
    }
}
