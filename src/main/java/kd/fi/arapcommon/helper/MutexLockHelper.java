/*
 * Keeps per-bill operation locks in a static in-process map keyed entity#billId#opKey.
 * requireMutex takes all of a set's locks or none, and callers free them with batchRelease using
 * the same entity, ids and opKey.
 */
package kd.fi.arapcommon.helper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * 单据的操作互斥锁：同一单据同一操作同时只能有一个持有者。
 */
public class MutexLockHelper {
    private static final Map<String, Boolean> LOCKS = new ConcurrentHashMap<>();

    /**
     * 为这些单据取得操作锁；有单据已被锁时放弃已取得的锁并以 errorMsg 抛出。
     */
    public static void requireMutex(String entity, Set<Long> billIds, String opKey, String errorMsg) {
        for (Long billId : billIds) {
            if (LOCKS.putIfAbsent(key(entity, billId, opKey), Boolean.TRUE) != null) {
                // Rolls back by walking the same set again up to the failing id, which relies on
                // both loops seeing the same iteration order, then throws.
                for (Long locked : billIds) {
                    if (locked.equals(billId)) {
                        break;
                    }
                    LOCKS.remove(key(entity, locked, opKey));
                }
                throw new KDBizException(errorMsg);
            }
        }
    }

    public static void batchRelease(String entity, Set<Long> billIds, String opKey) {
        for (Long billId : billIds) {
            LOCKS.remove(key(entity, billId, opKey));
        }
    }

    private static String key(String entity, Long billId, String opKey) {
        return entity + "#" + billId + "#" + opKey;
    }
}
