package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ap.opplugin.OperationTestSupport;

class PayApplyInvoiceValidatorTest {

    /** Supplier 5's scheme row allows 10 either way: PA-1 applies 1005 and PA-2 1050 on a 1000 invoice. */
    @Test
    void submitRejectsAPrepaymentOutsideToleranceOfItsInvoices() {
        OperationTestSupport.load("prepayinvoice.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1001L, 1002L);

        assertEquals(Collections.singletonList((Object) 1001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("预付金额与预付发票的差异超过容差范围，请检查。"), OperationTestSupport.messages(result, 1002L));
    }
}
