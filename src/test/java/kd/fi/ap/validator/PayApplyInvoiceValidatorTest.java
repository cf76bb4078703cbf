/*
 * Submits ap_payapply records from prepayinvoice.json and checks the messages that the
 * prepayment-invoice checks give each bill. The later tests first edit bill 1001, or merge cloud
 * records, and save with Store.save so the operation loads the edited bill. The fixture is
 * reloaded in each test so edits stay within one case.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.fi.ap.opplugin.OperationTestSupport;

class PayApplyInvoiceValidatorTest {

    /** Supplier 5's scheme row allows 10 either way: PA-1 applies 1005 and PA-2 1050 on a 1000 invoice. */
    @Test
    void submitRejectsAPrepaymentOutsideToleranceOfItsInvoices() {
        OperationTestSupport.load("prepayinvoice.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1001L, 1002L);

        assertEquals(Collections.singletonList((Object) 1001L), result.getSuccessPkIds());
        // Within 10 either way, 1005 is 5 over the 1000 invoice and passes. 1050 is 50 over and
        // fails.
        assertEquals(Collections.singletonList("预付金额与预付发票的差异超过容差范围，请检查。"), OperationTestSupport.messages(result, 1002L));
    }

    /** Name check on: PA-1's invoice is only in the cloud and its row has no seller name, so it differs from the counterparty. */
    @Test
    void nameCheckComparesACloudOnlyInvoiceWithoutSellerName() {
        OperationTestSupport.load("prepayinvoice.json");
        // Adds an invoice-cloud config for org 1 and cloud invoice 91 with serial S-1. Its total
        // of 1005 matches PA-1's applied amount, so only the name can differ.
        Store.load("{\"er_invoicecloudcfg\": [{\"id\": 92, \"org\": {\"id\": 1}, \"identicalpartyinvcom\": \"0\"}],"
            + " \"invcloud_invoice\": [{\"id\": 91, \"serialno\": \"S-1\", \"org\": 1, \"totalamount\": 1005}]}");
        DynamicObject bill = Store.get("ap_payapply", 1001L);
        // The apply org is set to the settlement org and the first entry row's counterparty is
        // renamed. This leaves the row's missing seller name as the difference being tested.
        bill.set("applyorg", bill.get("settleorg"));
        bill.getDynamicObjectCollection("entry").get(0).getDynamicObject("e_asstact").set("name", "Supplier 5");
        DynamicObject invRow = bill.getDynamicObjectCollection("inventry").get(0);
        // The invoice row is cut from any stored invoice id and points at the cloud invoice by
        // serial instead. seq 1 gives the row number in the message.
        invRow.set("invid", 0L);
        invRow.set("i_srctype", "1");
        invRow.set("i_serialno", "S-1");
        invRow.set("seq", 1);
        Store.save(bill);
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1001L);

        assertEquals(Collections.singletonList("付款申请单往来户与发票明细第1行销方名称不一致，不允许提交。"), OperationTestSupport.messages(result, 1001L));
    }

    /** PA-1 without entry rows gets only the counterparty message. */
    @Test
    void aBillWithoutEntryRowsGetsOnlyTheCounterpartyMessage() {
        OperationTestSupport.load("prepayinvoice.json");
        DynamicObject bill = Store.get("ap_payapply", 1001L);
        // With the entry rows gone, the counterparty rule reports. The expected list holds only
        // that one message.
        bill.getDynamicObjectCollection("entry").clear();
        Store.save(bill);
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1001L);

        assertEquals(Collections.singletonList("“到票预付”打开时，明细行的往来类型与往来户必须一致，请修改。"), OperationTestSupport.messages(result, 1001L));
    }
}
