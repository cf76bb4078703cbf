/*
 * Moves locked amounts on a bill's plan rows back to their unlocked amounts. getSelectors names
 * the two plan-row fields that deleteDispose reads and writes. deleteDispose walks planentity from
 * the last row towards the first and releases up to amount in total.
 */
package kd.fi.ap.business.fin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.service.fin.EntryDisposer;

/**
 * 付款计划行（planentity）锁定金额的处理：锁定按计划行顺序占用，释放从最后一行已锁定的计划行往前退回。
 */
public class PlanEntryDisposer extends EntryDisposer {

    @Override
    public Collection<String> getSelectors() {
        return Arrays.asList("planentity.planlockedamt", "planentity.unplanlockamt");
    }

    /**
     * 已锁定金额减少、未锁定金额增加，合计 amount；只退回与 amount 同方向的锁定金额。
     */
    @Override
    public void deleteDispose(DynamicObject finBill, BigDecimal amount) {
        DynamicObjectCollection planRows = finBill.getDynamicObjectCollection("planentity");
        BigDecimal left = amount;
        // The loop stops once left reaches zero, so earlier rows stay as they are after enough has
        // been returned.
        for (int i = planRows.size() - 1; i >= 0 && left.signum() != 0; i--) {
            DynamicObject planRow = planRows.get(i);
            BigDecimal locked = planRow.getBigDecimal("planlockedamt");
            // left is never zero inside the loop, so rows with zero locked amount are skipped here
            // along with rows of the opposite sign.
            if (locked.signum() != left.signum()) {
                continue;
            }
            // The step takes the smaller magnitude of locked and left. For example, amount 100
            // over last-to-first locked values 80 and 30 returns 80 and then 20. For negative
            // amounts, max picks the value closer to zero, so -100 against -30 returns -30.
            BigDecimal back = left.signum() > 0 ? locked.min(left) : locked.max(left);
            planRow.set("planlockedamt", locked.subtract(back));
            planRow.set("unplanlockamt", planRow.getBigDecimal("unplanlockamt").add(back));
            left = left.subtract(back);
        }
    }
}
