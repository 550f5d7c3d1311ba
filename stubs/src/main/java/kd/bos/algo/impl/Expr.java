// Part of the stand-in for the Cosmic platform's DataSet engine: the filter expressions of DataSet.filter, parsed
// once and evaluated on each row. Names are fields of the row, else keys of the parameter map.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.RowMeta;

public final class Expr {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(==|!=|<>|<=|>=|[=<>(),]))");

    /** A node evaluated on one row's values. */
    private interface Node {
        Object eval(Object[] row);
    }

    private final List<String> tokens = new ArrayList<>();
    private final RowMeta meta;
    private final Map<String, Object> params;
    private int pos;

    private Expr(String text, RowMeta meta, Map<String, Object> params) {
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && !text.substring(at).trim().isEmpty()) {
            if (!m.find(at) || m.start() != at) throw new IllegalArgumentException("Bad expression at " + at + ": " + text);
            tokens.add(m.group().trim());
            at = m.end();
        }
        this.meta = meta;
        this.params = params;
    }

    /** Parses a condition over the fields of meta; params give the values of the other names. */
    public static java.util.function.Predicate<Object[]> condition(String text, RowMeta meta, Map<String, Object> params) {
        Expr e = new Expr(text, meta, params);
        Node n = e.or();
        if (e.pos < e.tokens.size()) throw new IllegalArgumentException("Unexpected '" + e.tokens.get(e.pos) + "' in: " + text);
        return row -> Boolean.TRUE.equals(n.eval(row));
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) throw new IllegalArgumentException("Expected '" + word + "' at '" + peek() + "' in " + tokens);
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node l = left, r = and();
            left = row -> truth(l.eval(row)) || truth(r.eval(row));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and")) {
            Node l = left, r = not();
            left = row -> truth(l.eval(row)) && truth(r.eval(row));
        }
        return left;
    }

    private Node not() {
        if (accept("not")) {
            Node n = not();
            return row -> !truth(n.eval(row));
        }
        return comparison();
    }

    private Node comparison() {
        Node a = operand();
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return row -> (a.eval(row) == null) != negate;
        }
        boolean negate = accept("not");
        if (accept("in")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            do {
                items.add(operand());
            } while (accept(","));
            expect(")");
            return row -> {
                Object v = a.eval(row);
                if (v == null) return false;
                boolean found = false;
                for (Node item : items) {
                    Object x = item.eval(row);
                    if (x != null && Values.compare(v, x) == 0) found = true;
                }
                return found != negate;
            };
        }
        if (accept("like")) {
            Node p = operand();
            return row -> {
                Object v = a.eval(row);
                Object pattern = p.eval(row);
                if (v == null || pattern == null) return false;
                return Values.like(v.toString(), pattern.toString()) != negate;
            };
        }
        if (negate) throw new IllegalArgumentException("Expected in/like after not: " + tokens);
        String op = peek();
        if (!op.matches("==|=|!=|<>|<=|>=|<|>")) return a;
        pos++;
        Node b = operand();
        return row -> {
            Object x = a.eval(row);
            Object y = b.eval(row);
            if (x == null || y == null) return false;
            int c = Values.compare(x, y);
            switch (op) {
                case "=":
                case "==": return c == 0;
                case "!=":
                case "<>": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        };
    }

    private Node operand() {
        String t = peek();
        if (t.isEmpty()) throw new IllegalArgumentException("Unexpected end of expression: " + tokens);
        pos++;
        if (t.equals("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        if (t.startsWith("'")) {
            String s = t.substring(1, t.length() - 1).replace("''", "'");
            return row -> s;
        }
        if (Character.isDigit(t.charAt(0))) {
            BigDecimal n = new BigDecimal(t);
            return row -> n;
        }
        if (t.equalsIgnoreCase("null")) return row -> null;
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            Boolean b = Boolean.valueOf(t.toLowerCase());
            return row -> b;
        }
        int i = meta.getFieldIndex(t, false);
        if (i >= 0) return row -> i < row.length ? row[i] : null;
        if (params != null && params.containsKey(t)) {
            Object v = params.get(t);
            return row -> v;
        }
        throw new IllegalArgumentException("Unknown field '" + t + "' (fields " + meta + ")");
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }
}
