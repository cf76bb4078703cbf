/*
 * Answers questions about the conversion links between bills: pushing a bill to a new target,
 * direct source-to-target maps, and multi-level searches up or down the link graph. All queries go
 * through links, which reads the link rows for one direction. walk builds on it a breadth-first
 * traversal that visits each bill once and lets a visitor choose whether to go past it. allBills
 * and nearBills supply the two visitors: one collects every reached bill, and the other stops each
 * path at the first bill of a wanted entity.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 单据转换关系（BOTP）的查询。关系记录为 botp_link：源单实体、单据与分录（sourceentity、sourceid、
 * sourceentryid），目标单实体、单据与分录（targetentity、targetid、targetentryid）；整单关系的分录为 0。
 */
public class BOTPHelper {

    /**
     * 按转换规则（ruleId 为空时取默认规则）把源单下推为目标单，返回未保存的目标单；下推失败时以 failMsg 抛出。
     */
    public static DynamicObject[] push(String srcEntity, String targetEntity, String ruleId, DynamicObject srcBill, String failMsg) {
        try {
            return ConvertServiceHelper.push(srcEntity, targetEntity, ruleId, srcBill);
        } catch (KDBizException e) {
            // Only KDBizException is rewrapped, with failMsg placed directly before the original
            // message. Any other exception passes through unchanged.
            throw new KDBizException(failMsg + e.getMessage());
        }
    }

    /**
     * 源单 → 其直接下游 targetEntity 单据；没有下游的源单不在结果中。
     */
    public static Map<Long, Set<Long>> findDirtTargetBillIds(String srcEntity, Long[] srcIds, String targetEntity, String targetTable) {
        Map<Long, Set<Long>> targets = new HashMap<>();
        // There is no entry filter, so every row link counts, and the set keeps each target bill
        // once.
        for (DynamicObject link : links(true, srcEntity, Arrays.asList(srcIds), null)) {
            // Other target entities are dropped in memory rather than in the query.
            if (targetEntity.equals(link.getString("targetentity"))) {
                targets.computeIfAbsent(link.getLong("sourceid"), k -> new HashSet<>()).add(link.getLong("targetid"));
            }
        }
        return targets;
    }

    /**
     * 源单 → 其直接下游单据，按目标单实体分组；内层映射可修改。
     */
    public static Map<Long, Map<String, Set<Long>>> findDirtTargetBillMap(String srcEntity, Long[] billIds) {
        Map<Long, Map<String, Set<Long>>> targets = new HashMap<>();
        for (DynamicObject link : links(true, srcEntity, Arrays.asList(billIds), null)) {
            // Links to several rows of one target add that target only once.
            targets.computeIfAbsent(link.getLong("sourceid"), k -> new HashMap<>())
                .computeIfAbsent(link.getString("targetentity"), k -> new HashSet<>()).add(link.getLong("targetid"));
        }
        return targets;
    }

    /**
     * 所给单据的各层上游单据，按单据实体分组。
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        return allBills(false, entity, billIds);
    }

    /**
     * 所给单据的各层下游单据，按单据实体分组。
     */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return allBills(true, entity, billIds);
    }

    private static Map<String, HashSet<Long>> allBills(boolean down, String entity, Long[] billIds) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        for (Long billId : billIds) {
            // The visitor always returns true, so the walk reaches every bill linked at any depth.
            // A bill found from several start bills is added once, because the sets dedupe it.
            walk(down, entity, billId, null, (other, otherId) -> {
                bills.computeIfAbsent(other, k -> new HashSet<>()).add(otherId);
                return true;
            });
        }
        return bills;
    }

    /**
     * 行级的直接关系：targetEntity 行 → srcEntity 行。down 时 billIds 为源单，找其下游行；否则为目标单，找其上游行。
     */
    public static Map<Long, Long> loadDirtRowLinks(String srcEntity, String targetEntity, Collection<Long> billIds, boolean down) {
        Map<Long, Long> rows = new HashMap<>();
        // Going down, billIds are matched as sources of srcEntity. Going up, they are matched as
        // targets of targetEntity.
        for (DynamicObject link : links(down, down ? srcEntity : targetEntity, billIds, null)) {
            // Whole-bill links (entry 0) and links to other entities are left out.
            if (link.getLong("targetentryid") != 0L && srcEntity.equals(link.getString("sourceentity"))
                && targetEntity.equals(link.getString("targetentity"))) {
                // A target row linked from several source rows keeps only the last one read.
                rows.put(link.getLong("targetentryid"), link.getLong("sourceentryid"));
            }
        }
        return rows;
    }

    /**
     * 单据 → 最近的上游 upEntity 单据（经由中间单据上溯），只看所给分录的关系。
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, String upEntity) {
        return nearBills(false, entity, billIds, entryIds, upEntity);
    }

    /**
     * 单据 → 最近的下游 targetEntity 单据（经由中间单据下查），只看所给分录的关系。
     */
    public static Map<Long, List<Long>> loadNearTarBillIds(String srcEntity, String entryKey, Long[] billIds, Long[] entryIds, String targetEntity) {
        return nearBills(true, srcEntity, billIds, entryIds, targetEntity);
    }

    /**
     * 单据 → 向下（或向上）最近的 wanted 单据；每条路径遇到 wanted 即止。
     */
    static Map<Long, List<Long>> nearBills(boolean down, String entity, Long[] billIds, Long[] entryIds, String wanted) {
        // Keeps the order of billIds. Bills from which no wanted bill is reached are absent.
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long billId : billIds) {
            walk(down, entity, billId, entryIds, (other, otherId) -> {
                // A bill of another entity is passed through, and the walk goes on beyond it.
                if (!wanted.equals(other)) {
                    return true;
                }
                List<Long> found = result.computeIfAbsent(billId, k -> new ArrayList<>());
                if (!found.contains(otherId)) {
                    found.add(otherId);
                }
                // Returning false stops this path. For A to B to C with B wanted, C is not reached
                // through B.
                return false;
            });
        }
        return result;
    }

    /**
     * 从单据起逐层沿关系向下（或向上）走，每张单据只到一次；visitor 决定是否越过这张单据继续走。
     */
    static void walk(boolean down, String entity, Long billId, Long[] entryIds, BiPredicate<String, Long> visitor) {
        // Keys combine entity and id, so one id under two entities counts as two bills.
        Set<String> seen = new HashSet<>();
        List<Object[]> level = new ArrayList<>();
        // entryIds restrict only the first level. Bills reached later are followed through all
        // their links.
        level.add(new Object[] {entity, billId, entryIds == null ? null : Arrays.asList(entryIds)});
        while (!level.isEmpty()) {
            List<Object[]> next = new ArrayList<>();
            for (Object[] bill : level) {
                @SuppressWarnings("unchecked")
                Collection<Long> rows = (Collection<Long>) bill[2];
                for (DynamicObject link : links(down, (String) bill[0], Arrays.asList((Long) bill[1]), rows)) {
                    String other = link.getString(down ? "targetentity" : "sourceentity");
                    long otherId = link.getLong(down ? "targetid" : "sourceid");
                    // seen.add runs first, so a bill reached again is neither revisited nor
                    // expanded, which also ends cycles.
                    if (seen.add(other + "#" + otherId) && visitor.test(other, otherId)) {
                        next.add(new Object[] {other, otherId, null});
                    }
                }
            }
            // Each pass moves one link level further.
            level = next;
        }
    }

    /**
     * 所给单据向下（或向上）的直接关系；给了分录时只取这些分录与整单的关系。
     */
    static DynamicObjectCollection links(boolean down, String entity, Collection<Long> billIds, Collection<Long> entryIds) {
        QFilter filter = new QFilter(down ? "sourceentity" : "targetentity", "=", entity);
        filter.and(down ? "sourceid" : "targetid", "in", billIds);
        if (entryIds != null && !entryIds.isEmpty()) {
            Set<Long> rows = new HashSet<>(entryIds);
            // 0 is added so that whole-bill links still match when rows are given.
            rows.add(0L);
            filter.and(down ? "sourceentryid" : "targetentryid", "in", rows);
        }
        return QueryServiceHelper.query("botp_link", "sourceentity,sourceid,sourceentryid,targetentity,targetid,targetentryid",
            filter.toArray());
    }
}
