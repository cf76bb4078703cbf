/*
 * Runs audit on ap_payapply from payapplyaudit.json and checks the amounts written on approval,
 * the invoice refresh and the pur_payapply pushed for the collaboration supplier. The second test
 * turns isCQConfig off in the store config and audits a bill with another rate.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/**
 * ap_payapply audit: PA-1 (rate 1) pays collaboration supplier 5 on row 10 and supplier 7 on row 11.
 */
class ApplyPayAuditOpTest {

    @Test
    void auditCopiesSettlementAmountsRefreshesInvoicesAndPushesCollaborationRows() {
        OperationTestSupport.load("payapplyaudit.json");
        OperationResult result = OperationTestSupport.run("audit", "ap_payapply", 1001L, 1003L);

        assertEquals(Collections.singletonList((Object) 1001L), result.getSuccessPkIds());
        // Bill 1003 fails on its held supplier S6, so only 1001 is audited in this run.
        assertEquals(Collections.singletonList("明细第1行：供应商“S6”已付款保留，不允许付款申请。"),
            OperationTestSupport.messages(result, 1003L));
        DynamicObject bill = Store.get("ap_payapply", 1001L);
        assertEquals("C", bill.getString("billstatus"));
        // Values are compared through toPlainString, so the scale must match too: 100.00 would
        // fail where compareTo would pass.
        assertEquals("100", bill.getBigDecimal("aprseleamount").toPlainString());
        assertEquals("40", bill.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_approvedseleamt").toPlainString());
        assertEquals("ap_payapply", Store.get("ap_invoice", 200L).getString("businesssource"));

        // One pur_payapply with one row for supplier 5, so supplier 7's row on PA-1 is not pushed,
        // and exactly one link comes from source row 10.
        List<DynamicObject> purApplies = Store.find("pur_payapply", null);
        assertEquals(1, purApplies.size());
        assertEquals(1, purApplies.get(0).getDynamicObjectCollection("entry").size());
        assertEquals(5L, purApplies.get(0).getDynamicObjectCollection("entry").get(0).getLong("supplier"));
        assertEquals(1, Store.query("botp_link", "sourceentryid", null, null).stream()
            .filter(link -> link.getLong("sourceentryid") == 10L).count());
    }

    /** PA-2 has rate 7, and the collaboration switch is off. */
    @Test
    void otherRatesKeepSettlementAmountsAndNothingIsPushedWithCollaborationOff() {
        OperationTestSupport.load("payapplyaudit.json");
        Store.config().put("isCQConfig", "false");
        OperationResult result = OperationTestSupport.run("audit", "ap_payapply", 1002L);

        assertEquals(Collections.singletonList((Object) 1002L), result.getSuccessPkIds());
        // With rate 7 the approved settlement amount stays 0 instead of being filled in as on
        // PA-1.
        assertEquals("0", Store.get("ap_payapply", 1002L).getBigDecimal("aprseleamount").toPlainString());
        assertTrue(Store.find("pur_payapply", null).isEmpty());
    }
}
