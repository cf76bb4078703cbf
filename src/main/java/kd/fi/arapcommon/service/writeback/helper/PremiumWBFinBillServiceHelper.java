/*
 * Moves the payable amount of a new retention-money bill from unlocked to locked on the source
 * bill, in memory only. Source detail rows are indexed by id. Each retention row then finds its
 * source row through e_sourcebillentryid and moves its e_pricetaxtotal from unlockamt to
 * lockedamt.
 */
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 质保金应付单（ispremium）对源单锁定金额的回写：质保金单明细行按 e_sourcebillentryid 锁定源单明细行。
 */
public class PremiumWBFinBillServiceHelper {

    /**
     * 新质保金单保存：源单对应明细行的已锁定金额增加、未锁定金额减少质保金行的应付金额（在内存中，由调用方保存源单）。
     */
    public static void saveWriteBack(DynamicObject sourceFinBill, DynamicObject premiumBill) {
        // Indexing source rows by id lets each retention row find its target with one lookup. A
        // retention row whose e_sourcebillentryid matches no source row is skipped without error.
        Map<Long, DynamicObject> sourceRows = new HashMap<>(16);
        for (DynamicObject row : sourceFinBill.getDynamicObjectCollection("detailentry")) {
            sourceRows.put(row.getLong("id"), row);
        }
        for (DynamicObject premiumRow : premiumBill.getDynamicObjectCollection("detailentry")) {
            DynamicObject sourceRow = sourceRows.get(premiumRow.getLong("e_sourcebillentryid"));
            if (sourceRow != null) {
                BigDecimal amount = premiumRow.getBigDecimal("e_pricetaxtotal");
                // Example: lockedamt 0, unlockamt 1000 and a row amount of 300 give 300 and 700,
                // so the two fields still add up to 1000. Two retention rows pointing at one
                // source row both add to it.
                sourceRow.set("lockedamt", sourceRow.getBigDecimal("lockedamt").add(amount));
                sourceRow.set("unlockamt", sourceRow.getBigDecimal("unlockamt").subtract(amount));
            }
        }
    }
}
