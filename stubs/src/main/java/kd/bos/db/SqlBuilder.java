// Stand-in for the Cosmic platform's kd.bos.db.SqlBuilder: only what this product's plug-ins call.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SQL text built in pieces, with the values of its ? parameters in order. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
