// Stand-in for the Cosmic platform's kd.bos.db.DB: only what this product's plug-ins call.
// Raw SQL runs on one in-memory H2 database (all DBRoutes), created at first use from the schema resources:
// the platform's tables (kd/bos/db/platform-schema.sql, in stubs/) and the product's t_eb_* tables
// (db/eb-schema.sql, in src/main/resources, loaded when present). Parameters are bound as JDBC parameters
// (Boolean as '1'/'0', java.util.Date as Timestamp). Inside a TX the statements use the transaction's connection.
// Tables that hold an entity's entry rows share them with the entity store (EntityTables).
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.db.tx.TX;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

public class DB {
    public static final String URL =
            "jdbc:h2:mem:cosmic;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    public static final String PLATFORM_SCHEMA = "kd/bos/db/platform-schema.sql";
    public static final String PRODUCT_SCHEMA = "db/eb-schema.sql";

    private static boolean created;

    /** A new connection to the database, created with its schema at first use. */
    public static synchronized Connection openConnection() {
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            if (!created) {
                created = true;
                try (Statement st = c.createStatement()) {
                    for (String res : new String[]{PLATFORM_SCHEMA, PRODUCT_SCHEMA}) {
                        if (DB.class.getClassLoader().getResource(res) != null) {
                            st.execute("RUNSCRIPT FROM 'classpath:/" + res + "' CHARSET 'UTF-8'");
                        }
                    }
                }
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open the database " + URL + ": " + e.getMessage(), e);
        }
    }

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection tx = TX.connection();
        try {
            if (tx != null) return withEntries(tx, sql, work);
            try (Connection c = openConnection()) {
                return withEntries(c, sql, work);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    // The entity entry rows of the tables a statement names (EntityTables) are in them while it runs; a statement
    // other than a query gives them back to the store.
    private static <T> T withEntries(Connection c, String sql, Work<T> work) throws Exception {
        List<String> tables = EntityTables.named(c, sql);
        for (String table : tables) EntityTables.fill(c, table);
        T result = work.run(c);
        if (!sql.trim().toLowerCase().startsWith("select")) {
            for (String table : tables) EntityTables.readBack(c, table);
        }
        return result;
    }

    static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) return;
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Boolean) v = ((Boolean) v) ? "1" : "0";
            else if (v instanceof Date && !(v instanceof java.sql.Date || v instanceof Timestamp || v instanceof java.sql.Time)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    private static Object value(ResultSet rs, int col) throws SQLException {
        Object v = rs.getObject(col);
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        return v;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /** Runs the query and returns all its rows; field names are the column labels (lower case). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) names[i] = md.getColumnLabel(i + 1).toLowerCase();
            return new ListDataSet(names, rows(rs));
        });
    }

    /** The result's rows, each its columns' values. */
    static List<Object[]> rows(ResultSet rs) throws SQLException {
        int n = rs.getMetaData().getColumnCount();
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) row[i] = value(rs, i + 1);
            rows.add(row);
        }
        return rows;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    /** Runs a statement; true when it ran (a failure throws). */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    /** Runs an insert/update/delete; returns the number of rows changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        int n = run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                ps.execute();
                return Math.max(ps.getUpdateCount(), 0);
            }
        });
        HostLog.print("sql", sql.trim() + (params == null ? "" : " " + Arrays.toString(params)) + " -> " + n + " rows");
        return n;
    }

    /** Runs a statement once for each parameter row; returns the rows changed by each. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
        HostLog.print("sql", sql.trim() + " x" + paramsList.size() + " -> " + Arrays.stream(counts).sum() + " rows");
        return counts;
    }

    /** A new id from the platform's one id sequence (shared with the entity store). */
    public static long genGlobalLongId() {
        return EntityStore.nextId();
    }
}
