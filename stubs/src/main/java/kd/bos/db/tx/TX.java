// Stand-in for the Cosmic platform's kd.bos.db.tx.TX: only what this product's plug-ins call.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Transactions of the current thread on the H2 database of kd.bos.db.DB: required() joins the open transaction or
 * begins one, requiresNew() always begins one. DB statements run on the innermost open transaction's connection;
 * closing the handle that began a transaction commits it, or rolls it back when it was marked for rollback.
 * (The in-memory entity store of kd.bos.orm is not transactional.)
 */
public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        TXHandle outer = OPEN.get().peek();
        return push(new TXHandle(name, outer == null ? null : outer.root()));
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        return push(new TXHandle(name, null));
    }

    private static TXHandle push(TXHandle h) {
        OPEN.get().push(h);
        return h;
    }

    static void pop(TXHandle h) {
        OPEN.get().remove(h);
    }

    /** The connection of the thread's innermost open transaction, or null outside transactions. */
    public static Connection connection() {
        TXHandle h = OPEN.get().peek();
        return h == null ? null : h.root().connection();
    }
}
