/*
 * Holds per-thread locks on entity#business#billId keys in a static map shared by the whole JVM.
 * addCtrlInTX either takes all its keys or none, and releases the keys it took when the current
 * transaction ends.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;

/**
 * 事务内的并发控制：同一业务下同一单据同时只能被一个事务控制，事务结束时释放。
 */
public class ConcurrencyCtrlUtil {
    private static final Map<String, Thread> CONTROLS = new ConcurrentHashMap<>();

    public static void addCtrlInTX(String entity, String bizKey, Set<Long> billIds, boolean wait) {
        List<String> taken = new ArrayList<>();
        for (Long billId : billIds) {
            String key = entity + "#" + bizKey + "#" + billId;
            // putIfAbsent returns the current owner. A key already held by this thread is accepted
            // but not added to taken, so the earlier holder stays responsible for releasing it.
            Thread owner = CONTROLS.putIfAbsent(key, Thread.currentThread());
            if (owner != null && owner != Thread.currentThread()) {
                // On conflict the keys taken so far by this call are released before throwing, so
                // a failed call holds nothing.
                taken.forEach(CONTROLS::remove);
                throw new KDBizException(ResManager.loadKDString("单据正在被其他操作处理，请稍后再试。", "ConcurrencyCtrlUtil_0", "fi-arapcommon"));
            }
            if (owner == null) {
                taken.add(key);
            }
        }
        TX.addCommitListener(rollbacked -> taken.forEach(CONTROLS::remove));
    }
}
