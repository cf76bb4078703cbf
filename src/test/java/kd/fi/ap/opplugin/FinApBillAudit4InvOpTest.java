/*
 * Runs the audit operation on payables 1002 and 1003 and checks what it spreads. The tax deduction
 * tick reaches invoice 203, the payable's first invoice row and cloud invoice 903, and the
 * coordination record ends as finished. Payable 1004 is then checked as the coordination source.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class FinApBillAudit4InvOpTest {

    @Test
    void copiesTheTickToInvoiceAndCloudAndArticulatesTheCoordinationSource() {
        OperationTestSupport.load("finapbillaudit.json");
        // Both bills go through one call, and the success list must return them in the order they
        // were passed.
        OperationResult result = OperationTestSupport.run("audit", "ap_finapbill", 1002L, 1003L);

        assertEquals(Arrays.asList((Object) 1002L, 1003L), result.getSuccessPkIds());
        assertTrue(Store.get("ap_invoice", 203L).getBoolean("istaxdeduction"));
        assertTrue(Store.get("ap_finapbill", 1002L).getDynamicObjectCollection("inventry").get(0).getBoolean("i_istaxdeduction"));
        assertEquals("finished", Store.find("kdtx_ecrecord", null).get(0).getString("status"));
        assertTrue(Store.get("invcloud_invoice", 903L).getBoolean("taxdeduction"));

        // Bill 1004 is not among the audited ids. It is read here as the coordination source named
        // in the test.
        DynamicObject source = Store.get("ap_finapbill", 1004L);
        assertEquals(0, new BigDecimal(100).compareTo(source.getBigDecimal("invoicedamt")));
        assertEquals(0, new BigDecimal(100).compareTo(source.getDynamicObjectCollection("inventry").get(0).getBigDecimal("i_usedamt")));
        assertEquals("C", Store.get("ap_invoice", 204L).getString("usedstatus"));
    }
}
