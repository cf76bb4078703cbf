/*
 * Runs "unaudit" on ap_busbill records from busbillunaudit.json and checks which bills succeed and
 * which messages each refused bill gets. The fixture is reloaded in every test, so an unaudit that
 * succeeded does not leak into the next test. Bills are refused when they were revalued
 * themselves, when they were written off from a revalued upstream business bill, or when a
 * downstream bill is not in draft.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.fi.ap.opplugin.OperationTestSupport;

/** ap_busbill unaudit: ApRevalBusBillUnAuditValidator and BusApBillUnAuditPushValidator. */
class ApBusBillUnAuditValidatorsTest {

    @Test
    void revaluedBillAndWriteOffOfARevaluedUpstreamBillCannotBeUnaudited() {
        OperationTestSupport.load("busbillunaudit.json");
        OperationResult result = OperationTestSupport.run("unaudit", "ap_busbill", 801L, 802L, 803L);

        assertEquals(Collections.singletonList((Object) 801L), result.getSuccessPkIds());
        // A successful unaudit returns bill 801 to status A.
        assertEquals("A", Store.get("ap_busbill", 801L).getString("billstatus"));
        assertEquals(Collections.singletonList("单据编号BB-2：已重估的暂估应付单不允许反审核。"),
            OperationTestSupport.messages(result, 802L));
        assertEquals(Collections.singletonList("单据编号BB-3：上游暂估单BB-4已重估，不允许反审核。"),
            OperationTestSupport.messages(result, 803L));
    }

    /** BB-3 and BB-6 are both written off from the revalued BB-4. */
    @Test
    void twoWriteOffsOfOneRevaluedUpstreamBillAreBothRejected() {
        OperationTestSupport.load("busbillunaudit.json");
        // Both write-offs of BB-4 are run together. Each gets its own message, so sharing one
        // upstream bill does not let the second bill through or merge the messages.
        OperationResult result = OperationTestSupport.run("unaudit", "ap_busbill", 803L, 806L);

        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("单据编号BB-3：上游暂估单BB-4已重估，不允许反审核。"),
            OperationTestSupport.messages(result, 803L));
        assertEquals(Collections.singletonList("单据编号BB-6：上游暂估单BB-4已重估，不允许反审核。"),
            OperationTestSupport.messages(result, 806L));
    }

    @Test
    void prepaidBillWithANonDraftDownstreamReceivableCannotBeUnaudited() {
        OperationTestSupport.load("busbillunaudit.json");
        // Bill 805 is run alone, so its message comes only from the downstream-status check.
        OperationResult result = OperationTestSupport.run("unaudit", "ap_busbill", 805L);

        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("下游单据非暂存状态，不能进行反审核操作。"),
            OperationTestSupport.messages(result, 805L));
    }
}
