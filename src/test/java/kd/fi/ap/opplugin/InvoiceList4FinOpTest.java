/*
 * Runs list4fin on three invoices and checks that 1 and 2 pass, while 3 is refused because its
 * invoice status is abnormal, red-reversed, voided or out of control.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class InvoiceList4FinOpTest {

    @Test
    void onlyInvoicesWithEmptyOrZeroStatusMayBeAssigned() {
        OperationTestSupport.load("list4fin.json");
        OperationResult result = OperationTestSupport.run("list4fin", "ap_invoice", 1L, 2L, 3L);

        assertEquals(Arrays.asList((Object) 1L, 2L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("发票状态为异常/红冲/作废/失控（取发票状态值），不允许指定应付。"),
            OperationTestSupport.messages(result, 3L));
    }
}
