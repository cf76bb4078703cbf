/*
 * Runs the invoice-side operations through the shared run helper and checks the payables they
 * touch. Assigning writes invoice rows and links onto payable 100. Releasing gives amounts back
 * only for the invoice's own assignment, unaudit is refused while a payable holds the invoice, and
 * submit checks required fields.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.opplugin.InvoiceTestSupport.amount;
import static kd.fi.ap.opplugin.InvoiceTestSupport.invoice;
import static kd.fi.ap.opplugin.InvoiceTestSupport.invoiceRows;
import static kd.fi.ap.opplugin.InvoiceTestSupport.links;
import static kd.fi.ap.opplugin.InvoiceTestSupport.rows;
import static kd.fi.ap.opplugin.InvoiceTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** The invoice jobs of ap_invoice: assign to payables, release, unaudit and submit. */
class InvoiceAssignOpsTest {
    private static final String INV = "ap_invoice";

    @BeforeEach
    void load() {
        OperationTestSupport.load("invoiceassign.json");
    }

    @Test
    void assignFinApWritesInvoiceRowsOnThePayable() {
        // Payable 100 is passed as an id array under finpks. Invoices 200 and 201 are assigned,
        // and 202, already fully related, is refused.
        OperationResult result = run("assignfinap", INV, "finpks", "[100]", 200L, 201L, 202L);

        assertEquals(Arrays.asList((Object) 200L, 201L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("收票单INV-2已全部关联，不允许指定。"), OperationTestSupport.messages(result, 202L));
        assertEquals(Arrays.asList("200=100", "201=50"), rows("ap_finapbill", 100L));
        // The payable row written by this operation carries source type "3".
        assertEquals("3", Store.get("ap_finapbill", 100L).getDynamicObjectCollection("inventry").get(0).getString("i_srctype"));
        assertEquals("0 C true", invoice(200L));
        assertEquals("30 B true", invoice(201L));
        assertEquals(Arrays.asList("30/0", "20/30"), invoiceRows(201L));
        assertEquals("[200, 201]", links("ap_finapbill", 100L).toString());
    }

    @Test
    void antiAssignReleasesOnlyTheInvoicesOwnAssignment() {
        // Invoice 203 has no assigned payable, so it is refused with a message that there is
        // nothing to cancel.
        OperationResult result = run("antiassign", INV, null, null, 202L, 203L);

        assertEquals(Collections.singletonList((Object) 202L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("没有指定应付，无需取消指定。"), OperationTestSupport.messages(result, 203L));
        // Payable 102 drops the row of 202 and keeps 203's row at 0. Its uninvoiced amount becomes
        // 100, invoice 202 returns to 60 A false, and no links remain.
        assertEquals(Collections.singletonList("203=0"), rows("ap_finapbill", 102L));
        assertEquals("100", amount("ap_finapbill", 102L, "uninvoicedamt"));
        assertEquals("60 A false", invoice(202L));
        assertEquals("[]", links("ap_finapbill", 102L).toString());
    }

    @Test
    void unauditIsRefusedWhileAPayableHoldsTheInvoice() {
        // Only 200 passes. Invoices 202 and 203 each get a different message naming AP-3, and 200
        // ends in status A.
        OperationResult result = run("unaudit", INV, null, null, 200L, 202L, 203L);

        assertEquals(Collections.singletonList((Object) 200L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("操作失败。已指定财务应付单AP-3，请先取消指定。"), OperationTestSupport.messages(result, 202L));
        assertEquals(Collections.singletonList("操作失败。已被财务应付单“AP-3”指定，请先在财务应付单中取消指定。"),
            OperationTestSupport.messages(result, 203L));
        assertEquals("A", Store.get(INV, 200L).getString("billstatus"));
    }

    @Test
    void submitNeedsATotalAndAnInvoiceType() {
        OperationResult result = run("submit", INV, null, null, 204L, 205L);

        assertEquals(Collections.singletonList((Object) 205L), result.getSuccessPkIds());
        // Both missing fields are reported for 204, so the checks continue after the first
        // failure. Bill 205 passes and ends in status B.
        assertEquals(Arrays.asList("整单“价税合计”不能为空。", "发票类型不能为空。"), OperationTestSupport.messages(result, 204L));
        assertEquals("B", Store.get(INV, 205L).getString("billstatus"));
    }
}
