/*
 * Deletes payables through the delete operation and checks what is given back. That covers locked
 * amounts on source bill 3001's detail and plan rows, invoiced quantity and amount on the first
 * row of im_purinbill 4001, and cached appended-row entries. Two helpers read the lock and
 * purchase states as plain strings. Some tests change the store after loading the fixture to steer
 * which path a delete takes: new plan rows, a removed upgrade record, a config switch, or large
 * generated bills.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

class FinApListDeleteOpTest {

    /** "locked/unlocked" of each detail row, then of each plan row, of the source FA-SRC. */
    private static String sourceLocks() {
        DynamicObject source = Store.get("ap_finapbill", 3001L);
        StringBuilder locks = new StringBuilder();
        for (DynamicObject row : source.getDynamicObjectCollection("detailentry")) {
            locks.append(row.getBigDecimal("lockedamt").toPlainString()).append('/').append(row.getBigDecimal("unlockamt").toPlainString()).append(' ');
        }
        for (DynamicObject row : source.getDynamicObjectCollection("planentity")) {
            locks.append(row.getBigDecimal("planlockedamt").toPlainString()).append('/').append(row.getBigDecimal("unplanlockamt").toPlainString()).append(' ');
        }
        // Each locked/unlocked pair is followed by a space and trim drops the last one, so two
        // detail rows and two plan rows read like "0/100 0/200 0/150 0/150".
        return locks.toString().trim();
    }

    private static String purchaseRow() {
        DynamicObject row = Store.get("im_purinbill", 4001L).getDynamicObjectCollection("billentry").get(0);
        // Gives invoiced quantity and amount as one string, such as "2/20".
        return row.getBigDecimal("invoicedqty").toPlainString() + "/" + row.getBigDecimal("invoicedamount").toPlainString();
    }

    /** TP-NEW (after the upgrade) gives back its row and linked plan row; TP-OLD its row and 50 from the last locked plan row. */
    @Test
    void deleteGivesBackTransferLocksAndTellsPurchase() {
        OperationTestSupport.load("finaplistdelete.json");
        // Three bills are deleted in one call. All succeed, and 3101 is gone from the store.
        OperationResult result = OperationTestSupport.run("delete", "ap_finapbill", 3101L, 3102L, 3201L);

        assertEquals(Arrays.asList((Object) 3101L, 3102L, 3201L), result.getSuccessPkIds());
        assertNull(Store.get("ap_finapbill", 3101L));
        // Every source row ends with 0 locked, so all locks were given back.
        assertEquals("0/100 0/200 0/150 0/150", sourceLocks());
        // With the switch off the row stays at 5/50, so the delete with collaboration on takes 3
        // and 30 off it to reach 2/20.
        assertEquals("2/20", purchaseRow());
    }

    @Test
    void listDeleteRefusesAuditedAdjustingAndRecordedBills() {
        OperationTestSupport.load("finaplistdelete.json");
        // None of the four succeeds. Each gets its own message: not in temporary state, has settle
        // records, has verify records, or was created by exchange adjustment.
        OperationResult result = OperationTestSupport.run("delete", "ap_finapbill", 3301L, 3302L, 3303L, 3304L);

        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("单据编号FA-AUDITED：只有暂存状态的单据才能删除。"), OperationTestSupport.messages(result, 3301L));
        assertEquals(Collections.singletonList("单据编号FA-SETTLED：单据已有结算记录，请先反结算。"), OperationTestSupport.messages(result, 3302L));
        assertEquals(Collections.singletonList("单据编号FA-VERIFIED：单据已有核销记录，请先反核销。"), OperationTestSupport.messages(result, 3303L));
        assertEquals(Collections.singletonList("单据编号FA-ADJUST：调汇生成的应付单不允许删除。"), OperationTestSupport.messages(result, 3304L));
        assertNotNull(Store.get("ap_finapbill", 3301L));
    }

    /** Old path: the 50 comes back from the last locked plan row first (30), then the one before it (20). */
    @Test
    void oldPathGivesPlanLocksBackFromTheLastLockedRow() {
        OperationTestSupport.load("finaplistdelete.json");
        // Plan rows 30013 (80/70) and 30014 (30/120) are loaded onto source 3001 before the
        // delete.
        Store.load("{\"ap_finapbill\": [{\"id\": 3001, \"planentity\": [{\"id\": 30013, \"planlockedamt\": 80, \"unplanlockamt\": 70},"
            + " {\"id\": 30014, \"planlockedamt\": 30, \"unplanlockamt\": 120}]}]}");
        OperationTestSupport.run("delete", "ap_finapbill", 3102L);

        // Row 30014 goes from 30/120 to 0/150 and 30013 from 80/70 to 60/90, giving back 30 + 20 =
        // 50 in all.
        assertEquals("60/40 0/200 60/90 0/150", sourceLocks());
    }

    /** Without an upgrade record the upgrade counts from 2023-07-10, so TP-OLD takes the new path: its plan row has no link. */
    @Test
    void withoutUpgradeRecordBillsSinceJuly2023TakeTheNewPath() {
        OperationTestSupport.load("finaplistdelete.json");
        // Removing upgrade record 9001 leaves no record, so the default upgrade date decides the
        // path.
        Store.delete("arap_upgradeconfig", 9001L);
        OperationTestSupport.run("delete", "ap_finapbill", 3102L);

        // The detail row again reads 60/40. With no linked plan row, the plan entries read 110/40
        // and 0/150.
        assertEquals("60/40 0/200 110/40 0/150", sourceLocks());
    }

    @Test
    void purchaseIsToldOnlyWithTheCollaborationSwitchOn() {
        OperationTestSupport.load("finaplistdelete.json");
        // With isCQConfig set to false, deleting 3201 still succeeds but leaves the receipt row at
        // 5/50.
        Store.config().put("isCQConfig", "false");
        OperationResult result = OperationTestSupport.run("delete", "ap_finapbill", 3201L);

        assertEquals(Collections.singletonList((Object) 3201L), result.getSuccessPkIds());
        assertEquals("5/50", purchaseRow());
    }

    @Test
    void appendRowsCacheIsClearedOnlyForBillsOfMoreThan2000Rows() {
        OperationTestSupport.load("finaplistdelete.json");
        // Builds bill 8001 with 2001 empty detail rows (0 to 2000) and bill 8002 with exactly 2000
        // (1 to 2000).
        for (long id : new long[]{8001L, 8002L}) {
            DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("ap_finapbill"));
            bill.set("id", id);
            bill.set("billstatus", "A");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
            for (int i = id == 8001L ? 0 : 1; i <= 2000; i++) {
                rows.add(new DynamicObject(rows.getDynamicObjectType()));
            }
            Store.save(bill);
            // Each bill gets a cache entry under appendentryrows, keyed by its id, before the
            // delete.
            ConfigCache.put("appendentryrows", String.valueOf(id), "{}");
        }
        OperationTestSupport.run("delete", "ap_finapbill", 8001L, 8002L);

        // Only the bill with more than 2000 rows has its entry cleared. The one with exactly 2000
        // keeps "{}".
        assertNull(ConfigCache.get("appendentryrows", "8001", String.class));
        assertEquals("{}", ConfigCache.get("appendentryrows", "8002", String.class));
    }
}
