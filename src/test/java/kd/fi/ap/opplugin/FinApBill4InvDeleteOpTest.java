/*
 * Runs delete on ap_finapbill 1001 from finapbilldelete.json and checks the effect on invoices:
 * the invoice-cloud record is removed, invoice 202 is released, and the links and the
 * replace-invoice apply go. The second test turns on invoicecloud.invoicecloudxh and marks the
 * cloud invoice for tax deduction, which makes the whole delete fail.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class FinApBill4InvDeleteOpTest {

    @Test
    void deletesTheGoneInvoiceOnTheCloudAndReleasesTheOthers() {
        OperationTestSupport.load("finapbilldelete.json");
        OperationResult result = OperationTestSupport.run("delete", "ap_finapbill", 1001L);

        assertTrue(result.isSuccess());
        assertNull(Store.get("ap_finapbill", 1001L));
        assertNull(Store.get("invcloud_invoice", 901L));
        DynamicObject invoice = Store.get("ap_invoice", 202L);
        // Released means an unrelated amount of 100 again and used status A.
        assertEquals(0, new BigDecimal(100).compareTo(invoice.getBigDecimal("unrelatedamt")));
        assertEquals("A", invoice.getString("usedstatus"));
        assertTrue(Store.find("botp_link", null).isEmpty());
        assertNull(Store.get("ap_replaceinvapply", 601L));
    }

    @Test
    void invoiceCloudServiceRefusalFailsTheDelete() {
        OperationTestSupport.load("finapbilldelete.json");
        // Both the config switch and the tax-deduction flag are set before the run; saving the
        // changed cloud invoice puts it back in the store.
        Store.config().put("invoicecloud.invoicecloudxh", "true");
        DynamicObject cloudInvoice = Store.get("invcloud_invoice", 901L);
        cloudInvoice.set("taxdeduction", true);
        Store.save(cloudInvoice);
        OperationResult result = OperationTestSupport.run("delete", "ap_finapbill", 1001L);

        assertFalse(result.isSuccess());
        assertEquals("invoice N201 of 201 is ticked for tax deduction and cannot be deleted", result.getMessage());
        // A refusal leaves both the bill and the cloud invoice in place.
        assertNotNull(Store.get("ap_finapbill", 1001L));
        assertNotNull(Store.get("invcloud_invoice", 901L));
    }
}
