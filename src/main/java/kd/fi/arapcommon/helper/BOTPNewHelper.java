package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
     * 单据的直接上游 srcEntity 关系：botp_link 记录（sourceid、sourceentryid、targetid、targetentryid）。
     */
    public static List<DynamicObject> loadDirectSourceLinks(String entity, Long[] billIds, String srcEntity) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject link : BOTPHelper.links(false, entity, Arrays.asList(billIds), null)) {
            if (srcEntity.equals(link.getString("sourceentity"))) {
                found.add(link);
            }
        }
        return found;
    }
}
