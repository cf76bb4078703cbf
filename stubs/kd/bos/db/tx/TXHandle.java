/* Stand-in for the host platform: a transaction of its own; closing it commits, or rolls back when marked. */
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
        Store.begin(true);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.rollback();
        } else {
            Store.commit();
        }
    }
}
