/*
 * Saves premium payables built in memory against source payable 100 and checks how their amounts
 * are locked on the source's detail rows. The premium helper builds a bill in status C with the
 * premium flag and a source bill id, adding one detail row per pair of source row id and amount.
 * The save helper sends all given bills through a single save operation. The tests cover a
 * successful lock, per-bill refusals, and a batch whose combined amounts exceed the unlocked
 * amount and so fails whole.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class FinApBillPremiumSaveTest {

    /** A new (unsaved) premium payable of the source with rows (source row, amount) on the source rows. */
    private static DynamicObject premium(long id, long sourceBillId, Object... rowsAndAmounts) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("ap_finapbill"));
        bill.set("id", id);
        bill.set("billno", "PR-" + id);
        bill.set("billstatus", "C");
        bill.set("org", 1L);
        bill.set("ispremium", Boolean.TRUE);
        bill.set("sourcebillid", sourceBillId);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
        // Reads the varargs two at a time, so they must come in pairs: an odd count would throw on
        // reading the amount.
        for (int i = 0; i < rowsAndAmounts.length; i += 2) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("e_sourcebillentryid", rowsAndAmounts[i]);
            // The amount goes through toString, so Integer arguments such as 20 become BigDecimal
            // 20.
            row.set("e_pricetaxtotal", new BigDecimal(rowsAndAmounts[i + 1].toString()));
            rows.add(row);
        }
        return bill;
    }

    /**
     * All bills share one save call, so they are checked and written back as one batch.
     */
    private static OperationResult save(DynamicObject... bills) {
        return OperationServiceHelper.executeOperate("save", "ap_finapbill", bills, OperateOption.create());
    }

    /**
     * Reads the source bill from the store on every call, so assertions see the values left after
     * the save.
     */
    private static DynamicObject sourceRow(int index) {
        return Store.get("ap_finapbill", 100L).getDynamicObjectCollection("detailentry").get(index);
    }

    @Test
    void savingAPremiumLocksItsAmountOnTheSourceRows() {
        OperationTestSupport.load("finappremium.json");
        // PR-201 puts 20 on source row 1001 and 30 on row 1002.
        OperationResult result = save(premium(201L, 100L, 1001L, 20, 1002L, 30));

        assertTrue(result.isSuccess());
        // Row 0 ends at 20 locked and 40 unlocked. Row 1 ends at 40 locked and 0 unlocked, having
        // held 10 locked and 30 unlocked before this premium's 30.
        assertEquals(0, new BigDecimal(20).compareTo(sourceRow(0).getBigDecimal("lockedamt")));
        assertEquals(0, new BigDecimal(40).compareTo(sourceRow(0).getBigDecimal("unlockamt")));
        assertEquals(0, new BigDecimal(40).compareTo(sourceRow(1).getBigDecimal("lockedamt")));
        assertEquals(0, sourceRow(1).getBigDecimal("unlockamt").signum());
        // The helper sets no creator, so the stored creator 7 is filled in by the save.
        assertEquals(7L, Store.get("ap_finapbill", 201L).getLong("creator.id"));
    }

    @Test
    void premiumAboveTheUnlockedAmountOrWithoutSourceIsRefused() {
        OperationTestSupport.load("finappremium.json");
        // PR-202 asks 20 + 15 = 35 on row 1002, above its unlocked 30, and PR-203 names source
        // 999, which does not exist. Each bill gets its own message.
        OperationResult result = save(premium(202L, 100L, 1002L, 20, 1002L, 15), premium(203L, 999L, 1001L, 10));

        assertEquals(Collections.singletonList("编码为【AP-100】的应付单质保金金额超过单据的未锁定金额，请检查单据信息。"),
            OperationTestSupport.messages(result, 202L));
        assertEquals(Collections.singletonList("质保金应付单的源单不存在，请检查。"), OperationTestSupport.messages(result, 203L));
        // Row 1002 stays at 10 locked, so neither refused bill wrote anything back.
        assertEquals(0, new BigDecimal(10).compareTo(sourceRow(1).getBigDecimal("lockedamt")));
    }

    /** Each bill fits the unlocked 30 alone; written back one after the other they exceed it, and the save fails whole. */
    @Test
    void premiumsOfOneBatchTogetherAboveTheUnlockedAmountFailTheSave() {
        OperationTestSupport.load("finappremium.json");
        // Two bills ask 20 each on row 1002. Each alone fits the unlocked 30, but 20 + 20 = 40
        // does not.
        OperationResult result = save(premium(204L, 100L, 1002L, 20), premium(205L, 100L, 1002L, 20));

        assertFalse(result.isSuccess());
        assertEquals("编码为【AP-100】的应付单质保金金额超过单据的未锁定金额，审核失败，请检查单据信息。", result.getMessage());
        assertEquals(0, new BigDecimal(10).compareTo(sourceRow(1).getBigDecimal("lockedamt")));
        // Only source bill 100 remains in the store, so neither premium was saved.
        assertEquals(1, Store.find("ap_finapbill", new QFilter[0]).size());
    }
}
