/* Stand-in for the host platform: told when the transaction it was added to ends. */
package kd.bos.db.tx;

public interface CommitListener {

    void onEnded(boolean rollbacked);
}
