/*
 * Replacement for another application's service: the simple outsourcing order (scmc/pm) service
 * OmPurOrderbillService. getOmPurOrderbillInfo gives each order's overpay setting, amounts and rows,
 * from the store's pm_om_purorderbill records, as PurOrderService.coreBills does.
 */
package kd.scmc.pm;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class OmPurOrderbillService {

    /** Rows carry receivebaseqtyup; prepay plan rows are purbillentry_pay. */
    public List<Map<String, Object>> getOmPurOrderbillInfo(Map<Long, Set<Long>> orderEntryIds) {
        return PurOrderService.coreBills("pm_om_purorderbill", "receivebaseqtyup", "purbillentry_pay", orderEntryIds);
    }
}
