// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.db.DB;

/** Thread-bound transactions over the single H2 store; each owner scope has its own connection. */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return push(new TXHandle(DB.newConnection(false), null));
    }

    public static TXHandle required(String name) {
        TXHandle cur = STACK.get().peek();
        if (cur == null) {
            return requiresNew();
        }
        return push(new TXHandle(cur.conn, cur.owner == null ? cur : cur.owner));
    }

    /** Runs r after the current transaction commits, drops it on rollback, runs it now without a TX. */
    public static void afterCommit(Runnable r) {
        TXHandle cur = STACK.get().peek();
        if (cur == null) {
            r.run();
        } else {
            cur.afterCommit.add(r);
        }
    }

    /** Connection of the innermost open transaction of this thread, or null. */
    public static Connection currentConnection() {
        TXHandle cur = STACK.get().peek();
        return cur == null ? null : cur.conn;
    }

    private static TXHandle push(TXHandle h) {
        STACK.get().push(h);
        return h;
    }

    static void close(TXHandle h) {
        STACK.get().remove(h);
        if (h.owner != null) {
            return;
        }
        List<Runnable> after = new ArrayList<>(h.afterCommit);
        try {
            if (h.rollback) {
                h.conn.rollback();
            } else {
                h.conn.commit();
            }
            h.conn.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (!h.rollback) {
            after.forEach(Runnable::run);
        }
    }
}
