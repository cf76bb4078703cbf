/*
 * Tests the invoice difference adjustment on payables. A payable is brought to its invoice's
 * amount and matched to it again, an unaudited payable is refused with its own message, and an
 * earlier difference is rolled back before a new one is applied. Each test loads its fixture
 * before running.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class FinApBillInvDiffAdjustOpTest {

    @Test
    void adjustsThePayableToItsInvoiceAndMatchesItAgain() {
        OperationTestSupport.load("invdiffadjust.json");
        // Both bills run in one call. Only 1005 succeeds, and 1006 gets a per-bill refusal because
        // it is unaudited.
        OperationResult result = OperationTestSupport.run("invdiffadjust", "ap_finapbill", 1005L, 1006L);

        assertEquals(Collections.singletonList((Object) 1005L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("单据编号AP-6：未审核的单据不允许调整发票差异。"), OperationTestSupport.messages(result, 1006L));
        DynamicObject bill = Store.get("ap_finapbill", 1005L);
        // The bill ends at 101 with tax and 91 without it, is fully invoiced at 101 with 0
        // uninvoiced, and its first detail row carries a difference of 1. The invoice's unrelated
        // amount drops to 0 and one link remains.
        assertAmount(101, bill.getBigDecimal("pricetaxtotal"));
        assertAmount(91, bill.getBigDecimal("amount"));
        assertAmount(101, bill.getBigDecimal("invoicedamt"));
        assertAmount(0, bill.getBigDecimal("uninvoicedamt"));
        assertAmount(1, bill.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("e_pricetaxdiffamt"));
        assertAmount(0, Store.get("ap_invoice", 205L).getBigDecimal("unrelatedamt"));
        assertEquals(1, Store.find("botp_link", null).size());
    }

    @Test
    void earlierDifferenceIsRolledBackBeforeTheNewOne() {
        OperationTestSupport.load("invdiffadjust.json");
        OperationTestSupport.run("invdiffadjust", "ap_finapbill", 1007L);

        DynamicObject bill = Store.get("ap_finapbill", 1007L);
        DynamicObjectCollection details = bill.getDynamicObjectCollection("detailentry");
        // Row 0 ends at 51 with an amount difference of 1, and row 1 at 50 with no price-tax
        // difference. 51 + 50 = 101, which gives both the total and the invoiced amount.
        assertAmount(51, details.get(0).getBigDecimal("e_pricetaxtotal"));
        assertAmount(1, details.get(0).getBigDecimal("e_amountdiffamt"));
        assertAmount(50, details.get(1).getBigDecimal("e_pricetaxtotal"));
        assertAmount(0, details.get(1).getBigDecimal("e_pricetaxdiffamt"));
        assertAmount(101, bill.getBigDecimal("pricetaxtotal"));
        assertAmount(101, bill.getBigDecimal("invoicedamt"));
    }

    /**
     * Compares with compareTo rather than equals so that scale does not matter: 101 and 101.00
     * both pass. The actual value goes into the failure message.
     */
    private static void assertAmount(int expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "was " + actual);
    }
}
