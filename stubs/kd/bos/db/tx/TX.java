/* Stand-in for the host platform: transactions over the in-memory store. */
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TX {

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static void addCommitListener(CommitListener listener) {
        Store.addCommitListener(listener);
    }
}
