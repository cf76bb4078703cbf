/*
 * Replacement for another application's service: the outsourcing purchase order (scmc/sctm) service
 * ScPoService. queryOverPayParamAndAmount gives each order's overpay setting, amounts and rows, from the
 * store's sctm_scpo records, as PurOrderService.coreBills does.
 */
package kd.scmc.sctm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.pm.PurOrderService;

public class ScPoService {

    /** Rows carry receivebaseqtyup; prepay plan rows are payentry. */
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> orderEntryIds) {
        return PurOrderService.coreBills("sctm_scpo", "receivebaseqtyup", "payentry", orderEntryIds);
    }
}
