/*
 * Loads transitprepay.json and runs both prepayment validators against it. The apply-bill submit
 * goes through the operation pipeline and reports its failure in the result's message. The payment
 * validator is called directly: it returns null when nothing blocks and throws otherwise. Bills
 * whose order is PO-2 fail with the same text on both paths.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.opplugin.OperationTestSupport;

/**
 * Bills pushed from payables whose core order still has unpaid prepayment: ApplyTransitPrePayValidator
 * (ap_payapply submit) and PayTransitPrePayValidator (cas_paybill, called by the cash application).
 * PO-1's 300 prepayment is paid; PO-2's 300 has 100 paid net of a refund.
 */
class TransitPrePayValidatorsTest {

    /**
     * Both tests expect this exact text, so the apply and payment validators must build identical
     * messages.
     */
    private static final String PO2_UNPAID = "不允许操作。监测到上游采购订单 PO-2存在未支付的预付款，请全部支付后重试。";

    @Test
    void applySubmitFailsWhileTheOrderPrepaymentIsUnpaid() {
        OperationTestSupport.load("transitprepay.json");
        assertEquals(Collections.singletonList((Object) 1001L), OperationTestSupport.run("submit", "ap_payapply", 1001L).getSuccessPkIds());
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1002L);

        // For this operation the text is read from result.getMessage(), not from the per-bill
        // messages.
        assertEquals(PO2_UNPAID, result.getMessage());
    }

    @Test
    void paymentFailsWhileTheOrderPrepaymentIsUnpaid() {
        OperationTestSupport.load("transitprepay.json");
        PayTransitPrePayValidator service = new PayTransitPrePayValidator();

        // A passing batch gives null; a blocked one is not returned but thrown as KDBizException.
        assertNull(service.validate(new DynamicObject[] {BusinessDataServiceHelper.loadSingle(4002L, "cas_paybill")}));
        KDBizException e = assertThrows(KDBizException.class,
            () -> service.validate(new DynamicObject[] {BusinessDataServiceHelper.loadSingle(4003L, "cas_paybill")}));
        assertEquals(PO2_UNPAID, e.getMessage());
    }
}
