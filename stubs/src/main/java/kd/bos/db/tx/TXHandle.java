// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/** One open transaction scope; a joined scope (required inside an open TX) shares the owner's state. */
public class TXHandle implements AutoCloseable {
    final Connection conn;
    final TXHandle owner;
    final List<Runnable> afterCommit;
    boolean rollback;
    private boolean closed;

    TXHandle(Connection conn, TXHandle owner) {
        this.conn = conn;
        this.owner = owner;
        this.afterCommit = owner == null ? new ArrayList<>() : owner.afterCommit;
    }

    public void markRollback() {
        (owner == null ? this : owner).rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.close(this);
        }
    }
}
