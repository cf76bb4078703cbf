/*
 * Checks the submit validation of replacement bills. Each case reloads the fixture, changes one
 * value on bill 601, a referenced invoice, a payable or a tolerance scheme, submits, and expects
 * one given message. The helper submit also asserts that bill 601 stays in status A, so every
 * failing case shows the bill was not submitted. The batch tests load an extra bill RP-3, to show
 * that a failure is charged only to the bill that names the bad data.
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

class ReplaceInvoiceSubmitAndAuditValidatorTest {

    private static final String OVER_TOLERANCE = "预付金额与预付发票的差异超过容差范围，请检查。";

    @Test
    void newRowsMustBeGivenUsedOnThePayableAndCoverTheOldBills() {
        OperationTestSupport.load("replaceinv.json");
        DynamicObject bill = Store.get("ap_replaceinvapply", 601L);
        bill.getDynamicObjectCollection("newinventry").clear();
        Store.save(bill);
        // With the new rows cleared, the empty-rows message is expected.
        assertEquals(message("新发票明细不允许为空，请采集发票或指定发票。"), submit());

        // Setting the first new row's used amount to 0 counts as an empty used amount.
        OperationTestSupport.load("replaceinv.json");
        set("ap_replaceinvapply", 601L, "newinventry", "n_usedamt", 0);
        assertEquals(message("新发票（INV-202）的本次占用金额不允许为空，请检查。"), submit());

        // Zeroing the first new row's apply bill id breaks the match in bill counts with the old
        // rows.
        OperationTestSupport.load("replaceinv.json");
        set("ap_replaceinvapply", 601L, "newinventry", "n_applybillid", 0);
        assertEquals(message("新发票明细“财务应付单”和“付款申请单”不能同时为空，并且所有新发票的“财务应付单”和“付款申请单”的单据数"
            + "与原发票的“财务应付单”和“付款申请单”的单据数一致，请修改。"), submit());
    }

    /** ap_021 off: the new used amounts must make up the old ones; on: the invoices must add up to the payable. */
    @Test
    void newInvoicesMustBalanceThePayable() {
        // A used amount of 80 on the new row no longer equals the old row's used amount for
        // AP-301.
        OperationTestSupport.load("replaceinv.json");
        set("ap_replaceinvapply", 601L, "newinventry", "n_usedamt", 80);
        assertEquals(message("财务应付单AP-301：新发票（收票单：INV-202）的本次占用金额不等于原发票的本次占用金额，请检查。"), submit());

        OperationTestSupport.load("replaceinv.json");
        // With ap_021 on for org 1, the check changes to comparing payable and invoice totals, and
        // setting invoice 202's tax to 12 breaks that match.
        Store.params(1L).put("ap_021", true);
        set("ap_invoice", 202L, null, "tax", 12);
        assertEquals(message("财务应付单（AP-301）与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。"), submit());
    }

    @Test
    void oldLinksMustBeUnchangedAndTheNewInvoiceFree() {
        // An old-row used amount of 90 no longer matches what the old invoice is linked with,
        // which is reported as changed relations.
        OperationTestSupport.load("replaceinv.json");
        set("ap_replaceinvapply", 601L, "oldinventry", "o_usedamt", 90);
        assertEquals(message("操作失败。原发票（收票单INV-201）的关联单据已发生变化，请取消换票后重新发起。"), submit());

        // Only 50 unrelated left on invoice 202 is too little to cover the new row.
        OperationTestSupport.load("replaceinv.json");
        set("ap_invoice", 202L, null, "unrelatedamt", 50);
        assertEquals(message("新发票（收票单INV-202）未关联金额不足，请检查。"), submit());
    }

    /** Apply bill 401 of 100 with invoice 202 of 120: exact match without an enabled scheme, else 20 below within the lower limit. */
    @Test
    void applyBillAmountMustMatchItsInvoicesWithinTolerance() {
        OperationTestSupport.load("replaceinv.json");
        // Invoice 202 at 120 against apply bill 401 at 100 leaves a 20 gap, and the scheme is
        // still disabled here.
        useNewInvoiceOf120();
        assertEquals(message(OVER_TOLERANCE), submit());

        OperationTestSupport.load("replaceinv.json");
        useNewInvoiceOf120();
        set("ap_tolerancescheme", 82L, null, "enable", true);
        // Once scheme 82 is enabled the 20 gap is accepted. run is called directly because the
        // submit helper would demand status A.
        assertTrue(OperationTestSupport.run("submit", "ap_replaceinvapply", 601L).isSuccess());

        OperationTestSupport.load("replaceinv.json");
        useNewInvoiceOf120();
        set("ap_tolerancescheme", 82L, null, "enable", true);
        DynamicObject scheme = Store.get("ap_tolerancescheme", 82L);
        // A lower limit of 10 on the first subentry is narrower than the 20 gap, so the submit
        // fails again.
        scheme.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry").get(0).set("lowerlimit", 10);
        Store.save(scheme);
        assertEquals(message(OVER_TOLERANCE), submit());
    }

    /** RP-3 names apply bill 402 of 50 with no invoice of 50: only RP-3 fails, RP-1 in the same batch passes. */
    @Test
    void anApplyBillOutsideToleranceFailsOnlyTheBillNamingIt() {
        OperationTestSupport.load("replaceinv.json");
        // RP-3 names apply bill 402 of 50 through invoice 210.
        Store.load("{\"ap_replaceinvapply\": [{\"id\": 603, \"billno\": \"RP-3\", \"org\": {\"id\": 1},"
            + " \"newinventry\": [{\"id\": 66, \"n_invid\": 210, \"n_applybillid\": 402}]}],"
            + " \"ap_payapply\": [{\"id\": 402, \"billno\": \"PA-402\", \"billstatus\": \"C\", \"aprseleamount\": 50,"
            + " \"entry\": [{\"id\": 43, \"e_asstacttype\": \"bd_supplier\", \"e_asstact\": {\"id\": 5, \"masterid\": 5}}]}]}");
        // RP-3 comes first in the batch, yet 601 still passes.
        OperationResult result = OperationTestSupport.run("submit", "ap_replaceinvapply", 603L, 601L);

        assertEquals(Collections.singletonList((Object) 601L), result.getSuccessPkIds());
        assertEquals(message(OVER_TOLERANCE), OperationTestSupport.messages(result, 603L));
    }

    /** ap_021 on, RP-3 puts invoice 210 of 100 on payable AP-302 of 50: only RP-3 fails, RP-1 in the same batch passes. */
    @Test
    void aPayableNotMatchingItsInvoicesFailsOnlyTheBillNamingIt() {
        OperationTestSupport.load("replaceinv.json");
        // The parameter is turned on for org 1 only, which is RP-3's org.
        Store.params(1L).put("ap_021", true);
        // Invoice 210 has total 100, amount 90 and tax 10, while AP-302 has 50, 45 and 5, so none
        // of the three match.
        Store.load("{\"ap_replaceinvapply\": [{\"id\": 603, \"billno\": \"RP-3\", \"org\": {\"id\": 1}, \"newinventry\": [{\"id\": 66,"
            + " \"n_invid\": 210, \"n_srctype\": \"2\", \"n_apbillid\": 302, \"n_apbillno\": \"AP-302\", \"n_usedamt\": 50}]}],"
            + " \"ap_invoice\": [{\"id\": 210, \"pricetaxtotal\": 100, \"amount\": 90, \"tax\": 10, \"unrelatedamt\": 100}],"
            + " \"ap_finapbill\": [{\"id\": 302, \"billno\": \"AP-302\", \"pricetaxtotal\": 50, \"amount\": 45, \"tax\": 5}]}");
        OperationResult result = OperationTestSupport.run("submit", "ap_replaceinvapply", 603L, 601L);

        assertEquals(Collections.singletonList((Object) 601L), result.getSuccessPkIds());
        assertEquals(message("财务应付单（AP-302）与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。"),
            OperationTestSupport.messages(result, 603L));
    }

    /**
     * Raising both the total and the unrelated amount to 120 lets 202 cover the row while it
     * differs from apply bill 401's 100.
     */
    private static void useNewInvoiceOf120() {
        set("ap_invoice", 202L, null, "pricetaxtotal", 120);
        set("ap_invoice", 202L, null, "unrelatedamt", 120);
    }

    /**
     * A null entry edits the header; otherwise the first row of the named entry is edited. The
     * whole record is then saved back.
     */
    private static void set(String entity, long pk, String entry, String field, Object value) {
        DynamicObject bill = Store.get(entity, pk);
        (entry == null ? bill : bill.getDynamicObjectCollection(entry).get(0)).set(field, value);
        Store.save(bill);
    }

    /**
     * Submits 601 alone and asserts it is still in status A before returning its messages.
     */
    private static List<String> submit() {
        OperationResult result = OperationTestSupport.run("submit", "ap_replaceinvapply", 601L);
        assertEquals("A", Store.get("ap_replaceinvapply", 601L).getString("billstatus"));
        return OperationTestSupport.messages(result, 601L);
    }

    /**
     * Wraps one expected message in a list, to compare with messages().
     */
    private static List<String> message(String text) {
        return Collections.singletonList(text);
    }
}
