/*
 * Submits two ap_finapbill records from finapbillinvcoll.json in one run. Bill 1008 passes. Bill
 * 1007 is refused because an invoice detail row still names receipt INV-207 although the payable
 * no longer takes up any of its amount. The message asks the user to delete that row.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ap.opplugin.OperationTestSupport;

/** ap_finapbill submit: FinApBillInvCollValidator. */
class FinApBillInvCollValidatorTest {

    @Test
    void assignedInvoiceLeftWithoutShareMustBeRemoved() {
        OperationTestSupport.load("finapbillinvcoll.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_finapbill", 1007L, 1008L);

        assertEquals(Collections.singletonList((Object) 1008L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("应付已无额度占用收票单INV-207，请删除对应发票明细行后重新提交。"),
            OperationTestSupport.messages(result, 1007L));
    }
}
