/*
 * Submits replacement bill 602 and checks that submit collects a new invoice from the cloud
 * records by serial number. A new ap_invoice is created, its id is written to the bill's
 * new-invoice row, and the matching cloud invoice is marked occupied with that id. Other tests
 * show that another open replacement bill does not block the submit, and that an unknown serial
 * number fails it and leaves the bill in status A.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class Replace4InvCollOpTest {

    @Test
    void submitCollectsTheNewCloudInvoiceOfTheOrg() {
        OperationTestSupport.load("replaceinvcoll.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_replaceinvapply", 602L);

        assertTrue(result.isSuccess());
        // The collected invoice is found through n_invid on the bill's first new-invoice row.
        long invoiceId = Store.get("ap_replaceinvapply", 602L).getDynamicObjectCollection("newinventry").get(0).getLong("n_invid");
        DynamicObject invoice = Store.get("ap_invoice", invoiceId);
        assertEquals("SN212", invoice.getString("serialno"));
        assertEquals("N212", invoice.getString("invoiceno"));
        // The new invoice's unrelated amount is 113; compareTo ignores scale.
        assertEquals(0, new BigDecimal(113).compareTo(invoice.getBigDecimal("unrelatedamt")));
        DynamicObject cloudInvoice = Store.get("invcloud_invoice", 912L);
        assertTrue(cloudInvoice.getBoolean("occupied"));
        assertEquals(invoiceId, cloudInvoice.getLong("billid"));
        // Cloud invoice 913 stays free, so the submit took only 912.
        assertFalse(Store.get("invcloud_invoice", 913L).getBoolean("occupied"));
    }

    /** RP-3, also open, holds no collected invoice: first a row still to be collected, then no new row at all. */
    @Test
    void anotherOpenReplacementWithoutCollectedInvoicesIsNoConflict() {
        // The fixture is reloaded on each pass, so clearing RP-3's rows in the second pass does
        // not touch the first.
        for (boolean newRows : new boolean[] {true, false}) {
            OperationTestSupport.load("replaceinvcoll.json");
            if (!newRows) {
                DynamicObject other = Store.get("ap_replaceinvapply", 603L);
                // Clearing RP-3's new rows and saving gives the case of an open bill with no new
                // row at all.
                other.getDynamicObjectCollection("newinventry").clear();
                Store.save(other);
            }
            OperationResult result = OperationTestSupport.run("submit", "ap_replaceinvapply", 602L);

            // The result message is shown if the submit fails.
            assertTrue(result.isSuccess(), result.getMessage());
            // A nonzero n_invid shows that an invoice was collected for RP-2.
            assertTrue(Store.get("ap_replaceinvapply", 602L).getDynamicObjectCollection("newinventry").get(0).getLong("n_invid") != 0);
            // RP-3 stays in status A, untouched by RP-2's submit.
            assertEquals("A", Store.get("ap_replaceinvapply", 603L).getString("billstatus"));
        }
    }

    @Test
    void aSerialNumberTheCloudDoesNotHoldFailsTheSubmit() {
        OperationTestSupport.load("replaceinvcoll.json");
        DynamicObject bill = Store.get("ap_replaceinvapply", 602L);
        // SN999 replaces the first new row's serial number, so the cloud lookup finds nothing.
        bill.getDynamicObjectCollection("newinventry").get(0).set("n_serialno", "SN999");
        Store.save(bill);
        OperationResult result = OperationTestSupport.run("submit", "ap_replaceinvapply", 602L);

        assertFalse(result.isSuccess());
        assertEquals("换票申请RP-2：发票云中没有流水号为SN999的发票，无法采集。", result.getMessage());
        // The failed submit leaves RP-2 in status A.
        assertEquals("A", Store.get("ap_replaceinvapply", 602L).getString("billstatus"));
    }
}
