// Stand-in for the Cosmic platform's kd.bos.orm.query.QFilter: a condition "property cp value" with nested conditions
// joined by and/or (in SQL precedence, each nested filter a parenthesized group). Evaluated in memory on the stored
// rows by kd.bos.orm.store.RowFilter; dotted properties (model.id, entryentity.member) follow references and entries.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.store.RowFilter;

public class QFilter implements Serializable {

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The nested conditions, in order (the stand-in keeps one level per filter; each nest may have its own). */
    public List<QFilterNest> getNests(boolean withChildren) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("property", property);
        m.put("cp", cp);
        m.put("value", value);
        List<Object> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            Map<String, Object> nm = new LinkedHashMap<>();
            nm.put("op", n.getOp());
            nm.put("filter", n.getFilter().toMap());
            list.add(nm);
        }
        if (!list.isEmpty()) {
            m.put("nests", list);
        }
        return m;
    }

    /** A filter from an expression such as "parent = ? and number != ? and use in (?,?)" and its parameters. */
    public static QFilter of(String expression, Object... params) {
        return new QFilterParser(expression, params).parse();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            sb.append(' ').append(value != null && value.getClass().isArray() ? RowFilter.list(value).toString()
                    : value instanceof Collection || value instanceof Number ? String.valueOf(value) : "'" + value + "'");
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp().toUpperCase()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
