/*
 * Audits, then unaudits, ap_payapply from payapplyaudit.json, checking that the pur_payapply
 * pushed by the audit is removed and that a bill with a downstream pay bill is refused.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/**
 * ap_payapply unaudit after audit: the pushed pur_payapply goes; PA-5 has a pay bill FK-1.
 */
class ApplyPayUnAuditOpTest {

    @Test
    void unauditDeletesThePurchaseApplyAndRejectsBillsWithPayBills() {
        OperationTestSupport.load("payapplyaudit.json");
        // The audit runs first so that there is a pushed pur_payapply to remove.
        OperationTestSupport.run("audit", "ap_payapply", 1001L);
        assertEquals(1, Store.find("pur_payapply", null).size());

        OperationResult result = OperationTestSupport.run("unaudit", "ap_payapply", 1001L, 1005L);

        assertEquals(Collections.singletonList((Object) 1001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("已生成下游付款单FK-1（状态B），请删除付款单后再反审核。"),
            OperationTestSupport.messages(result, 1005L));
        assertEquals("A", Store.get("ap_payapply", 1001L).getString("billstatus"));
        assertTrue(Store.find("pur_payapply", null).isEmpty());
        // One botp_link is still left after the unaudit.
        assertEquals(1, Store.find("botp_link", null).size());
    }
}
