package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.opplugin.OperationTestSupport;

/**
 * Cumulative applies and payments against contract and purchase-order totals: ApplyPayBillConmAmtValidator
 * and ApplyBillToPurBillValidatorByRelation (ap_payapply submit), PayMentBillToPurBillValidatorByRelation
 * (cas_paybill, called by the cash application).
 */
class PayApplyContractAndOrderTotalTest {

    /** Contract CT-2 (400) already has PA-0's 100; PA-2 adds 350. PA-1's 600 fits CT-1 (1000). */
    @Test
    void submitRejectsAnApplyOverItsContractTotal() {
        OperationTestSupport.load("payapplyconm.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1001L, 1002L);

        assertEquals(Collections.singletonList((Object) 1001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("单据编号PA-2：按采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购合同价税合计容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试：CT-2。"),
            OperationTestSupport.messages(result, 1002L));
    }

    /** Order PO-2 (400) already has 200 paid on the closed PA-0; PA-2 adds 250. */
    @Test
    void submitFailsWhenAppliesOfASupplierExceedItsOrderTotals() {
        OperationTestSupport.load("purorderrelation.json");
        assertEquals(Collections.singletonList((Object) 1001L), OperationTestSupport.run("submit", "ap_payapply", 1001L).getSuccessPkIds());
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1002L);

        assertEquals("按采购订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和超过采购订单明细行相同结算组织价税合计汇总值，请检查。",
            result.getMessage());
    }

    /** Payments from PO-2 (400) to supplier 6: 300 plus 200 less a 50 refund. */
    @Test
    void paymentsOfASupplierMustNotExceedItsOrderTotals() {
        OperationTestSupport.load("purorderrelation.json");
        PayMentBillToPurBillValidatorByRelation service = new PayMentBillToPurBillValidatorByRelation();

        assertEquals(Collections.emptyMap(), service.validate(new DynamicObject[] {BusinessDataServiceHelper.loadSingle(4001L, "cas_paybill")}));
        KDBizException e = assertThrows(KDBizException.class,
            () -> service.validate(new DynamicObject[] {BusinessDataServiceHelper.loadSingle(4002L, "cas_paybill")}));
        assertEquals("按采购订单查询的付款单累计应付金额减已退款金额之和超过采购订单明细行相同结算组织价税合计汇总值，请检查。", e.getMessage());
    }
}
