package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(8);

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public void clear() {
        filters.clear();
    }

    public int size() {
        return filters.size();
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }
}
