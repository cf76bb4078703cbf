/*
 * Returns locked amounts to source payable bills when transfer payment bills are deleted. It
 * indexes every detail row and plan row of the given source bills by id. For each transfer row it
 * then finds the source row and moves the row's amount from the locked column back to the unlocked
 * column, and it saves all source bills once at the end.
 */
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 转付生成的财务应付单（istanspay）对源单锁定金额的回写。转付单的明细行按 e_sourcebillid、e_sourcebillentryid
 * 锁定源单明细行，付款计划行按 p_sourcebillid、p_sourcebillentryid 锁定源单付款计划行。
 */
public class ApTransferWBFinBillServiceHelper {

    /**
     * 转付单删除：按行退回它们在这些源单上锁定的金额，并保存源单；源单不在 sourceBills 中的行不处理。
     */
    public static void inverseWriteBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        // Rows are indexed by row id, so a transfer row can find its source row in any of the
        // given bills.
        Map<Long, DynamicObject> sourceRows = new HashMap<>(16);
        Map<Long, DynamicObject> sourcePlanRows = new HashMap<>(16);
        for (DynamicObject sourceBill : sourceBills) {
            for (DynamicObject row : sourceBill.getDynamicObjectCollection("detailentry")) {
                sourceRows.put(row.getLong("id"), row);
            }
            for (DynamicObject planRow : sourceBill.getDynamicObjectCollection("planentity")) {
                sourcePlanRows.put(planRow.getLong("id"), planRow);
            }
        }
        for (DynamicObject transferBill : transferBills) {
            for (DynamicObject row : transferBill.getDynamicObjectCollection("detailentry")) {
                DynamicObject sourceRow = sourceRows.get(row.getLong("e_sourcebillentryid"));
                if (sourceRow != null) {
                    // Releases the transfer row's full price-tax total. A source row with locked
                    // 100 and unlocked 0, and a transfer row of 40, ends with 60 locked and 40
                    // unlocked.
                    release(sourceRow, "lockedamt", "unlockamt", row.getBigDecimal("e_pricetaxtotal"));
                }
            }
            for (DynamicObject planRow : transferBill.getDynamicObjectCollection("planentity")) {
                DynamicObject sourcePlanRow = sourcePlanRows.get(planRow.getLong("p_sourcebillentryid"));
                if (sourcePlanRow != null) {
                    // Plan rows are released by their plan price-tax into the plan locked and
                    // unlocked columns.
                    release(sourcePlanRow, "planlockedamt", "unplanlockamt", planRow.getBigDecimal("planpricetax"));
                }
            }
        }
        // Source bills are saved even when no row matched.
        SaveServiceHelper.save(sourceBills);
    }

    private static void release(DynamicObject row, String lockedKey, String unlockKey, BigDecimal amount) {
        row.set(lockedKey, row.getBigDecimal(lockedKey).subtract(amount));
        row.set(unlockKey, row.getBigDecimal(unlockKey).add(amount));
    }
}
