/*
 * Answers entry-scoped conversion-relation queries: nearest upstream bills, downstream bills per
 * target entity, downstream entries per target entity, and direct upstream link records. The first
 * two and the last delegate to BOTPHelper. The entry-level query walks links level by level here,
 * using the link fields sourceentryid, targetentity, targetid and targetentryid. Result maps are
 * LinkedHashMaps keyed by the queried bill or entry id, so keys follow the order in which matches
 * are found.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据转换关系（BOTP）按分录的查询。
 */
public class BOTPNewHelper {

    /**
     * 单据 → 最近的上游 srcEntity 单据，只看所给分录的关系；没有的单据不在结果中。
     */
    public static Map<Long, List<Long>> loadNearSourceBillIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, String srcEntity) {
        return BOTPHelper.nearBills(false, entity, billIds, entryIds, srcEntity);
    }

    /**
     * 源单 → 各层下游单据（按目标单实体），只看所给源单分录的关系。
     */
    public static Map<Long, Map<String, List<Long>>> loadAllTargetBillIds(String srcEntity, String entryKey, Long[] billIds, Long[] entryIds) {
        // A bill's inner map is created only when the walk reports a target, so a bill with no
        // downstream relation is absent rather than mapped to an empty map.
        Map<Long, Map<String, List<Long>>> result = new LinkedHashMap<>();
        for (Long billId : billIds) {
            BOTPHelper.walk(true, srcEntity, billId, entryIds, (target, targetId) -> {
                result.computeIfAbsent(billId, k -> new LinkedHashMap<>()).computeIfAbsent(target, k -> new ArrayList<>()).add(targetId);
                return true;
            });
        }
        return result;
    }

    /**
     * 源单分录 → 各层下游分录（按目标单实体），只沿分录间的关系。
     */
    public static Map<Long, Map<String, List<Long>>> loadAllTargetRowIds(String srcEntity, String entryKey, Long[] srcBillIds, Long[] srcEntryIds) {
        Map<Long, Map<String, List<Long>>> result = new LinkedHashMap<>();
        for (Long srcEntryId : srcEntryIds) {
            // seen is reset for each source entry. A target row can appear under two source
            // entries, but only once under each, and a cycle of links cannot loop forever.
            Set<String> seen = new HashSet<>();
            List<Object[]> level = new ArrayList<>();
            // Each level row is {entity, bill ids, entry id}. The first level carries every
            // srcBillId with this one entry, and later levels carry only the bill that owns the
            // reached row.
            level.add(new Object[] {srcEntity, Arrays.asList(srcBillIds), srcEntryId});
            while (!level.isEmpty()) {
                List<Object[]> next = new ArrayList<>();
                for (Object[] row : level) {
                    @SuppressWarnings("unchecked")
                    List<Long> billIds = (List<Long>) row[1];
                    for (DynamicObject link : BOTPHelper.links(true, (String) row[0], billIds, Collections.singletonList((Long) row[2]))) {
                        String target = link.getString("targetentity");
                        long targetRow = link.getLong("targetentryid");
                        // Links whose entry id is 0, such as those BillRelationBuilder writes, are
                        // skipped; the seen key joins entity and row, e.g. ap_finapbill#1001.
                        if (link.getLong("sourceentryid") == 0L || targetRow == 0L || !seen.add(target + "#" + targetRow)) {
                            continue;
                        }
                        result.computeIfAbsent(srcEntryId, k -> new LinkedHashMap<>()).computeIfAbsent(target, k -> new ArrayList<>()).add(targetRow);
                        next.add(new Object[] {target, Collections.singletonList(link.getLong("targetid")), targetRow});
                    }
                }
                // Breadth first: the walk ends once a level reaches no unseen row.
                level = next;
            }
        }
        return result;
    }

    /**
     * 单据的直接上游 srcEntity 关系：botp_link 记录（sourceid、sourceentryid、targetid、targetentryid）。
     */
    public static List<DynamicObject> loadDirectSourceLinks(String entity, Long[] billIds, String srcEntity) {
        List<DynamicObject> found = new ArrayList<>();
        // Filtering by sourceentity happens here, after the links are fetched, so links from other
        // source entities are dropped.
        for (DynamicObject link : BOTPHelper.links(false, entity, Arrays.asList(billIds), null)) {
            if (srcEntity.equals(link.getString("sourceentity"))) {
                found.add(link);
            }
        }
        return found;
    }
}
