// Part of the stand-in for the Cosmic platform's kd.bos.orm.query.QFilter: parses QFilter.of(expression, params).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class QFilterParser {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(>=|<=|<>|!=|=|>|<|\\(|\\)|,|\\?|'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[\\w.]+)");

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;

    QFilterParser(String expression, Object[] params) {
        this.params = params == null ? new Object[0] : params;
        Matcher m = TOKEN.matcher(expression);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (expression.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("QFilter.of: cannot read " + expression.substring(end));
        }
    }

    QFilter parse() {
        QFilter f = expr();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("QFilter.of: unexpected " + tokens.get(pos));
        }
        return f;
    }

    private QFilter expr() {
        QFilter head = term();
        if (!head.getNests(false).isEmpty()) {
            head = new QFilter("1", "=", 1).and(head);
        }
        while (pos < tokens.size() && (is("and") || is("or"))) {
            String op = tokens.get(pos++).toLowerCase();
            QFilter next = term();
            if ("and".equals(op)) {
                head.and(next);
            } else {
                head.or(next);
            }
        }
        return head;
    }

    private QFilter term() {
        if (is("(")) {
            pos++;
            QFilter f = expr();
            expect(")");
            return f;
        }
        String property = tokens.get(pos++);
        if (is("is")) {
            pos++;
            boolean not = accept("not");
            expect("null");
            return new QFilter(property, not ? "is not null" : "is null", null);
        }
        boolean not = accept("not");
        if (accept("in")) {
            expect("(");
            List<Object> values = new ArrayList<>();
            do {
                values.add(value());
            } while (accept(","));
            expect(")");
            return new QFilter(property, not ? "not in" : "in", values);
        }
        if (accept("like")) {
            return new QFilter(property, not ? "not like" : "like", value());
        }
        String cp = tokens.get(pos++);
        return new QFilter(property, cp, value());
    }

    private Object value() {
        String t = tokens.get(pos++);
        if ("?".equals(t)) {
            return params[param++];
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (t.matches("-?\\d+")) {
            return Long.valueOf(t);
        }
        if (t.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(t);
        }
        return t;
    }

    private boolean is(String t) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t);
    }

    private boolean accept(String t) {
        if (is(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) {
            throw new IllegalArgumentException("QFilter.of: expected " + t + " at " + (pos < tokens.size() ? tokens.get(pos) : "end"));
        }
    }
}
