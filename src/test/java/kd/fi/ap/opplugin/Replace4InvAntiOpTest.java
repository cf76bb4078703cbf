/*
 * Unsubmits replacement bill 601 and checks that the bill goes back to status A together with
 * invoice 501, while invoice 502 keeps status C.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class Replace4InvAntiOpTest {

    @Test
    void unsubmitUnauditsOnlyTheCollectedNewInvoices() {
        OperationTestSupport.load("replaceinvanti.json");
        OperationResult result = OperationTestSupport.run("unsubmit", "ap_replaceinvapply", 601L);

        assertTrue(result.isSuccess());
        assertEquals("A", Store.get("ap_replaceinvapply", 601L).getString("billstatus"));
        assertEquals("A", Store.get("ap_invoice", 501L).getString("billstatus"));
        assertEquals("C", Store.get("ap_invoice", 502L).getString("billstatus"));
    }
}
