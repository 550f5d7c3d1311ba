// Stand-in for the Cosmic platform's kd.bos.db.tx.TXHandle: only what this product's plug-ins call.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.host.HostLog;

/** One open transaction scope (see TX); the root handle owns the JDBC connection, opened at the first statement. */
public class TXHandle implements AutoCloseable {
    private final String name;
    private final TXHandle root;
    private Connection connection;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, TXHandle root) {
        this.name = name;
        this.root = root == null ? this : root;
    }

    TXHandle root() {
        return root;
    }

    Connection connection() {
        if (connection == null) {
            connection = DB.openConnection();
            try {
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** The whole transaction (joined scopes included) is rolled back when its root handle closes. */
    public void markRollback() {
        root.rollback = true;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        TX.pop(this);
        if (root != this) return;
        if (rollback) HostLog.print("sql", "rollback" + (name == null ? "" : " " + name));
        if (connection == null) return;
        try {
            if (rollback) connection.rollback();
            else connection.commit();
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException("Transaction " + name + " failed to end: " + e.getMessage(), e);
        }
    }
}
