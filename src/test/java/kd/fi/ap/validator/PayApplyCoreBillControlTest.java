package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.opplugin.OperationTestSupport;

/**
 * ap_payapply against its core purchase orders: ApplyBillCoreBillAndConmAmtAuditValidator on audit and,
 * on submit through SZJK-PRE-0079, ApplyBillCoreBillAndConmAmtSubmitValidator and PayApplySupplierBalanceCtrlService.
 * The order tolerance scheme has one row, for org 1: at most 5% over.
 */
class PayApplyCoreBillControlTest {

    private static final String PO2_OVER = "单据编号PA-2：明细第1行,按采购订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和与采购订单PO-2明细行相同结算组织价税合计汇总值差异超过容差范围，请修改单据或修改容差方案后重试。";

    /** PA-1 applies 600 of order PO-1's 1000; PA-2 applies 500 of PO-2's 400, 25% over. */
    @Test
    void auditRejectsAnApplyOverItsOrderTotal() {
        OperationTestSupport.load("payapplycore.json");
        OperationResult result = OperationTestSupport.run("audit", "ap_payapply", 1001L, 1002L);

        assertEquals(Collections.singletonList((Object) 1001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList(PO2_OVER), OperationTestSupport.messages(result, 1002L));
    }

    /** PA-3 (org 1) is 3% over and within the org's row; PA-4 (org 2) matches no row and any excess fails. */
    @Test
    void toleranceRowIsChosenByOrgAndWithoutARowAnyExcessFails() {
        OperationTestSupport.load("payapplycore.json");
        OperationResult result = OperationTestSupport.run("audit", "ap_payapply", 1003L, 1004L);

        assertEquals(Collections.singletonList((Object) 1003L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList(PO2_OVER.replace("PA-2", "PA-4").replace("PO-2", "PO-4")),
            OperationTestSupport.messages(result, 1004L));
    }

    /** PA-5 applies 600 of contract CT-1's 1000 with a non-prepayment pay type; the contract's applied total is 600. */
    @Test
    void auditCountsAContractsNonPrepaymentApplyOnce() {
        OperationTestSupport.load("payapplycore.json");
        OperationResult result = OperationTestSupport.run("audit", "ap_payapply", 1005L);

        assertEquals(Collections.singletonList((Object) 1005L), result.getSuccessPkIds());
    }

    /** Submit runs SZJK-PRE-0079: PA-1 passes, PA-2 fails with every over-tolerance order of the bill. */
    @Test
    void submitControlRejectsAnApplyOverItsOrderTotal() {
        OperationTestSupport.load("payapplycore.json");
        assertEquals(Collections.singletonList((Object) 1001L), OperationTestSupport.run("submit", "ap_payapply", 1001L).getSuccessPkIds());
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1002L);

        assertEquals("单据编号PA-2：按采购订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和与采购订单明细行相同结算组织价税合计汇总值差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:PO-2",
            result.getMessage());
    }

    @Test
    void submitControlDoesNothingWhileItsNumberIsSwitchedOff() {
        OperationTestSupport.load("payapplycore.json");
        DynamicObject control = Store.get("arap_execcontrol", 79L);
        control.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {control});

        assertEquals(Collections.singletonList((Object) 1002L), OperationTestSupport.run("submit", "ap_payapply", 1002L).getSuccessPkIds());
    }

    /** Supplier 5 is owed 1000 and PA-0 leaves 400 unpaid: PA-1's 600 fits, PA-2's 700 is 100 over. */
    @Test
    void submitControlRejectsOpenAppliesOverTheSupplierBalance() {
        OperationTestSupport.load("supplierbalance.json");
        assertEquals(Collections.singletonList((Object) 1001L), OperationTestSupport.run("submit", "ap_payapply", 1001L).getSuccessPkIds());
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1002L);

        assertEquals("组织：Org 1，供应商：Sup 5，将超额 100", result.getMessage());
    }
}
