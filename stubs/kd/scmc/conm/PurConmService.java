/*
 * Replacement for another application's service: the purchase-contract (scmc/conm) service
 * PurConmService. queryOverPayParamAndAmount gives each contract's overpay setting, amounts and rows,
 * from the store's conm_purcontract records, as PurOrderService.coreBills does.
 */
package kd.scmc.conm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.pm.PurOrderService;

public class PurConmService {

    /** Rows carry baseqty; prepay plan rows are payentry. */
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> contractEntryIds) {
        return PurOrderService.coreBills("conm_purcontract", "baseqty", "payentry", contractEntryIds);
    }
}
