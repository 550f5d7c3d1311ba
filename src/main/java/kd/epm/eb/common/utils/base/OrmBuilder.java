package kd.epm.eb.common.utils.base;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Reads rows of a product table into objects of a row class (kd.epm.eb.common.orm.*) by raw SQL:
 * {@code OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber").whereEqual("fmodel", id).toRowList()}.
 * <p>The table is the row class's static field TABLE_NAME when it has one, else "t_" and the class's simple name in
 * lower case with "_" between its words after the first two (EbBizruleset: t_eb_bizruleset, EbIntegrationLog:
 * t_eb_integrationlog). A column fxxx fills the field named xxx followed by its type (idLong, numberString,
 * dimensionidLong ...) or, failing that, the field named xxx.
 */
public class OrmBuilder<T> {

    private final Class<T> clazz;
    private final List<String> fields = new ArrayList<>(8);
    private final StringBuilder where = new StringBuilder();
    private final List<Object> params = new ArrayList<>(8);
    private boolean noRow;

    private OrmBuilder(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T> OrmBuilder<T> clazz(Class<T> clazz) {
        return new OrmBuilder<>(clazz);
    }

    public OrmBuilder<T> field(String... columns) {
        Collections.addAll(fields, columns);
        return this;
    }

    public OrmBuilder<T> whereEqual(String column, Object value) {
        appendAnd().append(column).append(" = ?");
        params.add(value);
        return this;
    }

    public OrmBuilder<T> whereIn(String column, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            noRow = true;
            return this;
        }
        appendAnd().append(column).append(" in (").append(placeholders(values.size())).append(')');
        params.addAll(values);
        return this;
    }

    public OrmBuilder<T> whereNotIn(String column, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return this;
        }
        appendAnd().append(column).append(" not in (").append(placeholders(values.size())).append(')');
        params.addAll(values);
        return this;
    }

    public List<T> toRowList() {
        List<T> rows = new ArrayList<>(16);
        if (noRow) {
            return rows;
        }
        StringBuilder sql = new StringBuilder("select ");
        sql.append(fields.isEmpty() ? "*" : String.join(",", fields)).append(" from ").append(tableName());
        if (where.length() > 0) {
            sql.append(" where ").append(where);
        }
        Map<String, Field> fieldMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(clazz.getName(), BgBaseConstant.epm, sql.toString(), params.toArray())) {
            String[] columns = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                T target = clazz.newInstance();
                for (int i = 0; i < columns.length; i++) {
                    Field field = fieldMap.computeIfAbsent(columns[i], this::findField);
                    if (field != null) {
                        field.set(target, convert(row.get(i), field.getType()));
                    }
                }
                rows.add(target);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
        return rows;
    }

    public T getTarget() {
        List<T> rows = toRowList();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private StringBuilder appendAnd() {
        if (where.length() > 0) {
            where.append(" and ");
        }
        return where;
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private String tableName() {
        try {
            Field table = clazz.getDeclaredField("TABLE_NAME");
            if (Modifier.isStatic(table.getModifiers())) {
                table.setAccessible(true);
                return String.valueOf(table.get(null));
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // no TABLE_NAME: named after the class
        }
        String name = clazz.getSimpleName();
        StringBuilder sb = new StringBuilder("t_");
        int words = 0;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                words++;
                if (words == 2) {
                    sb.append('_');
                }
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    private Field findField(String column) {
        String base = column.toLowerCase();
        if (base.startsWith("f") && base.length() > 1) {
            base = base.substring(1);
        }
        Field plain = null;
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String name = field.getName().toLowerCase();
                String suffix = field.getType().getSimpleName().toLowerCase();
                if (name.equals(base + suffix)) {
                    field.setAccessible(true);
                    return field;
                }
                if (plain == null && name.equals(base)) {
                    plain = field;
                }
            }
        }
        if (plain != null) {
            plain.setAccessible(true);
        }
        return plain;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? convert(0, type) : null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        String str = value.toString();
        if (type == String.class) {
            return str;
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(str.trim());
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(str.trim());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(str.trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return "1".equals(str) || "true".equalsIgnoreCase(str);
        }
        if (type == Date.class && value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
