package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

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
}
