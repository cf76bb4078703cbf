/*
 * Drives the payable's invoice operations through the shared run helper. The helper takes an
 * operation key, the entity, an optional parameter name and value (null for none) and the bill
 * ids. Each test checks three things: which ids succeed, the per-bill refusal messages, and the
 * resulting state. That state covers the payable's invoice rows as id=amount strings, its amounts,
 * the invoice summary strings and the payable's link targets.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.opplugin.InvoiceTestSupport.amount;
import static kd.fi.ap.opplugin.InvoiceTestSupport.invoice;
import static kd.fi.ap.opplugin.InvoiceTestSupport.invoiceRows;
import static kd.fi.ap.opplugin.InvoiceTestSupport.links;
import static kd.fi.ap.opplugin.InvoiceTestSupport.rows;
import static kd.fi.ap.opplugin.InvoiceTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** The invoice jobs of ap_finapbill: assign (manual and automatic), release, unaudit and submit. */
class FinApBillInvoiceOpsTest {
    private static final String FIN = "ap_finapbill";

    @BeforeEach
    void load() {
        // Runs before every test, so each test begins by loading the same fixture.
        OperationTestSupport.load("finapinvoice.json");
    }

    @Test
    void manualAssignTakesTheChosenInvoicesUpToTheUninvoicedAmount() {
        // Invoices 200 and 201 are passed as an id array under invPks. Bill 101 is refused for
        // being in the temporary-saved state while 100 still succeeds, so refusals are made per
        // bill.
        OperationResult result = run("assigninvoice", FIN, "invPks", "[200,201]", 100L, 101L);

        assertEquals(Collections.singletonList((Object) 100L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("财务应付单AP-2为暂存状态，不允许指定发票。"), OperationTestSupport.messages(result, 101L));
        // Invoice 200 fills 100 and 201 only the remaining 50, taking the uninvoiced amount to 0.
        // The fully used 200 reads 0 C, and 201 keeps 30 with status B.
        assertEquals(Arrays.asList("200=100", "201=50"), rows(FIN, 100L));
        assertEquals("0", amount(FIN, 100L, "uninvoicedamt"));
        assertEquals("0 C true", invoice(200L));
        assertEquals("30 B true", invoice(201L));
        assertEquals("[200, 201]", links(FIN, 100L).toString());
    }

    @Test
    void automaticAssignUsesTheBillsOwnInvoiceRows() {
        // No invoice ids are passed, so the operation picks from each bill's own invoice rows.
        // Bill 105 fails because the sign of its payable amount differs from that of the invoice
        // total.
        OperationResult result = run("assigninvoice", FIN, null, null, 103L, 105L);

        assertEquals(Collections.singletonList((Object) 103L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("应付金额与发票价税合计方向不一致，操作失败。"), OperationTestSupport.messages(result, 105L));
        assertEquals(Collections.singletonList("203=40"), rows(FIN, 103L));
        assertEquals("10 B true", invoice(203L));
        // The refused bill 105 keeps its invoice row, still at 0.
        assertEquals(Collections.singletonList("205=0"), rows(FIN, 105L));
    }

    /** Org 3 requires the counterparty to match the invoice's seller; each bill holds its own seller's invoice. */
    @Test
    void automaticAssignComparesTheCounterpartyWithTheBillsOwnInvoicesOnly() {
        // Both bills succeed in one call, so one bill's seller check is not made against the other
        // bill's invoice.
        OperationResult result = run("assigninvoice", FIN, null, null, 109L, 110L);

        assertEquals(Arrays.asList((Object) 109L, 110L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("208=10"), rows(FIN, 109L));
        assertEquals(Collections.singletonList("209=10"), rows(FIN, 110L));
    }

    @Test
    void antiAssignRemovesTheAssignedRowsAndGivesTheAmountBack() {
        // Bill 101 is again refused for its temporary state. Bill 102 loses every assigned row and
        // link.
        OperationResult result = run("antiassign", FIN, null, null, 102L, 101L);

        assertEquals(Collections.singletonList((Object) 102L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("暂存态不允许取消指定。"), OperationTestSupport.messages(result, 101L));
        assertTrue(rows(FIN, 102L).isEmpty());
        // The 60 released from invoice 202 comes back as the bill's uninvoiced amount, and the
        // invoice returns to A and false.
        assertEquals("60", amount(FIN, 102L, "uninvoicedamt"));
        assertEquals("60 A false", invoice(202L));
        assertTrue(links(FIN, 102L).isEmpty());
    }

    /** AP-5 was adjusted from 32 to its invoice's 30. */
    @Test
    void unauditReleasesTheAmountsKeepsTheRowsAndTakesBackTheDifference() {
        // Bill 102 still holds an assigned invoice, so its unaudit is refused with a request to
        // cancel the assignment first.
        OperationResult result = run("unaudit", FIN, null, null, 104L, 102L);

        assertEquals(Collections.singletonList((Object) 104L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("存在指定发票，请先取消指定。"), OperationTestSupport.messages(result, 102L));
        assertEquals("A", Store.get(FIN, 104L).getString("billstatus"));
        assertEquals(Collections.singletonList("204=0"), rows(FIN, 104L));
        // The row stays at 0 while both uninvoiced and total return to 32 and the row difference
        // to 0. The 32 - 30 = 2 of adjustment is taken back.
        assertEquals("32", amount(FIN, 104L, "uninvoicedamt"));
        assertEquals("32", amount(FIN, 104L, "pricetaxtotal"));
        assertEquals("0", Store.get(FIN, 104L).getDynamicObjectCollection("detailentry").get(0).getBigDecimal("e_pricetaxdiffamt").toPlainString());
        assertEquals("30 A false", invoice(204L));
        assertEquals(Collections.singletonList("0/30"), invoiceRows(204L));
    }

    @Test
    void submitRejectsABillWhoseInvoiceAnotherPayableHolds() {
        // Bill 107's invoice is held by another payable, so its submit is refused and it stays at
        // status A, while 106 passes.
        OperationResult result = run("submit", FIN, null, null, 106L, 107L);

        assertEquals(Collections.singletonList((Object) 106L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。"),
            OperationTestSupport.messages(result, 107L));
        assertEquals("A", Store.get(FIN, 107L).getString("billstatus"));
    }
}
