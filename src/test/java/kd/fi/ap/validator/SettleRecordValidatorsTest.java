/*
 * Each test loads settlerecord.json, runs one operation on a batch and reads which ids succeed and
 * which single text each blocked bill gets. Checks differ by operation: unaudit blocks on settle
 * records needing red reversal, vouchers and closed periods, while unsubmit blocks only on
 * vouchers. One test overrides a config value and patches a bill after loading.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.fi.ap.opplugin.OperationTestSupport;

/**
 * The settle-record checks of unaudit and unsubmit of payables and of unaudit of settled bills.
 */
class SettleRecordValidatorsTest {

    /**
     * 3002 gets this text on both unaudit and unsubmit, so a vouchered settle record blocks either
     * operation.
     */
    private static final String VOUCHERED = "单据的结算记录已生成凭证，请先删除凭证。";

    @Test
    void payableWithSettleRecordsOrInAClosedPeriodCannotBeUnaudited() {
        OperationTestSupport.load("settlerecord.json");
        OperationResult result = OperationTestSupport.run("unaudit", "ap_finapbill", 3001L, 3002L, 3003L, 3004L);

        // Only 3003 passes. 3001 fails on settle records that still need red reversal, 3002 on a
        // voucher, and 3004 on a closed period, each with exactly one message.
        assertEquals(Collections.singletonList((Object) 3003L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("单据对应的结算记录需要被红冲，请到结算记录列表执行反结算，不允许反审核！"),
            OperationTestSupport.messages(result, 3001L));
        assertEquals(Collections.singletonList(VOUCHERED), OperationTestSupport.messages(result, 3002L));
        assertEquals(Collections.singletonList("单据日期所在期间已关账，不能操作。"), OperationTestSupport.messages(result, 3004L));
        assertEquals("A", Store.get("ap_finapbill", 3003L).getString("billstatus"));
        // 3003 moves from C to A, while the rejected 3001 keeps C.
        assertEquals("C", Store.get("ap_finapbill", 3001L).getString("billstatus"));
    }

    /** Without the red-reversal setting only vouchered records block; a transfer-pay bill gets its own text. */
    @Test
    void withoutRedReversalSettingOnlyVoucheredRecordsBlock() {
        OperationTestSupport.load("settlerecord.json");
        // With this flag false, 3001's records without vouchers no longer block, as the success
        // list shows.
        Store.config().put("isRedAllSettleRecord", "false");
        // Marks 3002 as an unsettled transfer-pay bill, which switches its voucher message to the
        // transfer-pay text.
        Store.load("{\"ap_finapbill\": [{\"id\": 3002, \"istanspay\": true, \"settlestatus\": \"unsettle\"}]}");
        OperationResult result = OperationTestSupport.run("unaudit", "ap_finapbill", 3001L, 3002L);

        assertEquals(Collections.singletonList((Object) 3001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("“应付转付”结算记录已生成凭证，无法反审核。"), OperationTestSupport.messages(result, 3002L));
    }

    @Test
    void unsubmitIsBlockedOnlyByVoucheredSettleRecords() {
        OperationTestSupport.load("settlerecord.json");
        // 3001, blocked on unaudit in the first test, passes unsubmit.
        OperationResult result = OperationTestSupport.run("unsubmit", "ap_finapbill", 3001L, 3002L);

        assertEquals(Collections.singletonList((Object) 3001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList(VOUCHERED), OperationTestSupport.messages(result, 3002L));
    }

    /** LQ-1 is the main bill and LQ-2 the assistant bill of a settle record; only LQ-1's has a voucher. */
    @Test
    void settledBillWithVoucheredSettleRecordCannotBeUnaudited() {
        OperationTestSupport.load("settlerecord.json");
        OperationResult result = OperationTestSupport.run("unaudit", "ap_liquidation", 6001L, 6002L);

        assertEquals(Arrays.asList((Object) 6002L), result.getSuccessPkIds());
        // 6001 is blocked by its voucher while 6002 passes in the same batch.
        assertEquals(Collections.singletonList(VOUCHERED), OperationTestSupport.messages(result, 6001L));
    }
}
