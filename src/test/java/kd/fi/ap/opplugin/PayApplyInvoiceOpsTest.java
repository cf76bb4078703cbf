/*
 * Exercises the invoice jobs of the payment apply bill against one fixture, which is reloaded
 * before each test. Results are read back through InvoiceTestSupport: invoice rows as "id=used
 * amount", and the sorted set of linked invoice ids. Jobs on invoice rows receive their invoices
 * through the invPks option as a bracketed id list. Several tests batch bills 401 and 402, to show
 * that one bill's refusal leaves the other's result intact.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.opplugin.InvoiceTestSupport.links;
import static kd.fi.ap.opplugin.InvoiceTestSupport.rows;
import static kd.fi.ap.opplugin.InvoiceTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** The invoice jobs of ap_payapply: assign, release, delete invoice rows, delete and close payment. */
class PayApplyInvoiceOpsTest {
    private static final String APPLY = "ap_payapply";
    /**
     * The anti-assign, delete-row and delete tests all refuse bill 401 with this status message.
     */
    private static final String STATUS_ERROR = "单据编号PA-1：只有暂存、已提交的付款申请单才能删除发票行。";

    /**
     * Every test uses the same bill and invoice ids, so a fresh load keeps one test's changes from
     * reaching the next.
     */
    @BeforeEach
    void load() {
        OperationTestSupport.load("payapplyinvoice.json");
    }

    @Test
    void assignAddsInvoiceRowsOnlyForEligibleInvoices() {
        // Naming 501 alongside 500 brings the refusal that lists four conditions; the retry below
        // with 500 alone then succeeds.
        OperationResult refused = run("assigninvoice", APPLY, "invPks", "[500,501]", 400L);
        assertEquals(Collections.singletonList("所选收票单不满足以下条件，不允许指定。\n1.收票单未入账。\n2.收票单未参与发票匹配。\n"
            + "3.收票单未与财务应付单关联。\n4.收票单未审核。"), OperationTestSupport.messages(refused, 400L));

        OperationResult result = run("assigninvoice", APPLY, "invPks", "[500]", 400L);

        assertEquals(Collections.singletonList((Object) 400L), result.getSuccessPkIds());
        // "500=100" means one row for invoice 500 with a used amount of 100, with trailing zeros
        // stripped.
        assertEquals(Collections.singletonList("500=100"), rows(APPLY, 400L));
        // Assigning stamps the invoice's businesssource with the apply bill entity.
        assertEquals("ap_payapply", Store.get("ap_invoice", 500L).getString("businesssource"));
        assertEquals("[500]", links(APPLY, 400L).toString());
    }

    @Test
    void antiAssignRemovesTheAssignedRowsOnly() {
        // A null key sets no option variable. The bills are passed as 402 then 401, and the
        // results are still checked per bill.
        OperationResult result = run("antiassign", APPLY, null, null, 402L, 401L);

        assertEquals(Collections.singletonList((Object) 402L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList(STATUS_ERROR), OperationTestSupport.messages(result, 401L));
        // Only the row for 503 goes: 504 keeps its row of 10 and its link, while 503's
        // businesssource is cleared below.
        assertEquals(Collections.singletonList("504=10"), rows(APPLY, 402L));
        assertEquals("[504]", links(APPLY, 402L).toString());
        // trim() lets the check accept a blank stored value as well as an empty one.
        assertEquals("", Store.get("ap_invoice", 503L).getString("businesssource").trim());
    }

    @Test
    void deleteInvEntryRemovesTheChosenRows() {
        // The same status rule refuses row deletion on bill 401.
        OperationResult refused = run("deleteinventry", APPLY, "invPks", "[502]", 401L);
        assertEquals(Collections.singletonList(STATUS_ERROR), OperationTestSupport.messages(refused, 401L));

        OperationResult result = run("deleteinventry", APPLY, "invPks", "[504]", 402L);

        assertEquals(Collections.singletonList((Object) 402L), result.getSuccessPkIds());
        // Deleting invoice 504 from bill 402 leaves the 503 row of 20 and also drops the link to
        // 504.
        assertEquals(Collections.singletonList("503=20"), rows(APPLY, 402L));
        assertEquals("[503]", links(APPLY, 402L).toString());
    }

    @Test
    void deleteReleasesTheInvoicesOfTheDeletedBill() {
        // Deleting 402 removes the bill and its invoice links and clears 504's businesssource,
        // while 401 is kept back by the status rule.
        OperationResult result = run("delete", APPLY, null, null, 402L, 401L);

        assertEquals(Collections.singletonList((Object) 402L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList(STATUS_ERROR), OperationTestSupport.messages(result, 401L));
        assertNull(Store.get(APPLY, 402L));
        assertTrue(links(APPLY, 402L).isEmpty());
        assertEquals("", Store.get("ap_invoice", 504L).getString("businesssource").trim());
    }

    @Test
    void closePayOfAWholeBillReleasesItsInvoices() {
        // With no selectrows option the whole bill is closed. Bill 401 ends in status D with
        // paystatus Norequired, its second entry row becomes B, and all of its invoice rows and
        // links go. Bill 402 is refused as neither audited nor partly closed.
        OperationResult result = run("closepay", APPLY, null, null, 401L, 402L);

        assertEquals(Collections.singletonList((Object) 401L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("只有审核状态或部分关闭状态的付款申请允许关闭。"), OperationTestSupport.messages(result, 402L));
        DynamicObject bill = Store.get(APPLY, 401L);
        assertEquals("D Norequired", bill.getString("billstatus") + " " + bill.getString("paystatus"));
        assertEquals("B", bill.getDynamicObjectCollection("entry").get(1).getString("e_closestatus"));
        assertTrue(rows(APPLY, 401L).isEmpty());
        assertTrue(links(APPLY, 401L).isEmpty());
    }

    @Test
    void closePayOfSelectedRowsKeepsTheInvoices() {
        // selectrows names entry row 4011. Only the first row closes to B while the second stays
        // A, the bill shows E and Unpaid, and the invoice row 502=40 is kept.
        OperationResult result = run("closepay", APPLY, "selectrows", "[4011]", 401L);

        assertEquals(Collections.singletonList((Object) 401L), result.getSuccessPkIds());
        DynamicObject bill = Store.get(APPLY, 401L);
        assertEquals("E Unpaid", bill.getString("billstatus") + " " + bill.getString("paystatus"));
        assertEquals(Arrays.asList("B", "A"), Arrays.asList(bill.getDynamicObjectCollection("entry").get(0).getString("e_closestatus"),
            bill.getDynamicObjectCollection("entry").get(1).getString("e_closestatus")));
        assertEquals(Collections.singletonList("502=40"), rows(APPLY, 401L));
    }
}
