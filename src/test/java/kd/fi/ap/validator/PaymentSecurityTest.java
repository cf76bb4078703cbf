/*
 * Checks that audit of payables (ap_finapbill) and estimated payables (ap_busbill), and the two
 * submit control services, reject a bill whose cumulative amount or base quantity on a
 * purchase-order row falls outside tolerance, while other bills in the same batch still pass.
 * Audit failures come back per bill on the OperationResult; each service instead throws one
 * KDBizException whose message joins the failing texts with newlines.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.fi.ap.opplugin.OperationTestSupport;

/** Order row 1000 / 10 with 5 % amount tolerance; audited BB-1 and AP-1 carry 600 / 6 each, drafts 430 / 4 and 500 / 5. */
class PaymentSecurityTest {

    /**
     * BB-5's two texts are joined by a newline: the amount check against the order's price-tax
     * total and the base-quantity check against its receipt upper limit. The audit test splits
     * them into a list, and the service test expects the joined form as it is.
     */
    private static final String BUS_OVER = "单据编号BB-5：物料明细第1行，按采购订单查询的暂估应付单累计应付金额与采购订单价税合计的差异超过容差范围，请修改单据或修改容差方案后重试。\n"
        + "单据编号BB-5：明细第1行，按直接上游采购订单查询的暂估应付单基本数量之和与采购订单收货上限基本数量的差异超过容差范围，请修改单据或修改容差方案后重试。";
    /**
     * AP-5's amount and quantity texts are kept apart because the audit tests compare them as a
     * list and the service test joins them itself.
     */
    private static final String FIN_AMT = "单据编号AP-5：物料明细第1行，按采购订单查询的财务应付单累计应付金额与采购订单价税合计的差异超过容差范围，请修改单据或修改容差方案后重试。";
    private static final String FIN_QTY = "单据编号AP-5：明细第1行，按直接上游是采购订单查询的财务应付单基本数量之和与采购订单收货上限基本数量的差异超过容差范围，请修改单据数量或修改容差方案后重试。";

    @Test
    void payableAuditChecksTheCumulativePayablesOfTheOrderRow() {
        OperationTestSupport.load("paysecurity.json");
        assertEquals(Collections.singletonList((Object) 2004L), OperationTestSupport.run("audit", "ap_finapbill", 2004L).getSuccessPkIds());

        // By the class comment's figures, the limits are 1000 × 1.05 = 1050 and 10. AP-5's 500 / 5
        // on top of the audited 600 / 6 gives 1100 / 11, past both limits, so both texts are
        // expected.
        OperationResult result = OperationTestSupport.run("audit", "ap_finapbill", 2005L);
        assertEquals(Arrays.asList(FIN_AMT, FIN_QTY), OperationTestSupport.messages(result, 2005L));
        assertEquals("A", Store.get("ap_finapbill", 2005L).getString("billstatus"));
    }

    /** A payable without detail rows in the batch is passed; the other bill is still checked. */
    @Test
    void payableAuditPassesABillWithoutRows() {
        OperationTestSupport.load("paysecurity.json");
        OperationResult result = OperationTestSupport.run("audit", "ap_finapbill", 2005L, 2006L);
        // 2006 has no detail rows and passes although 2005 in the same batch fails, so one bill's
        // failure does not reject the others.
        assertEquals(Collections.singletonList((Object) 2006L), result.getSuccessPkIds());
        assertEquals(Arrays.asList(FIN_AMT, FIN_QTY), OperationTestSupport.messages(result, 2005L));
    }

    /** An estimated payable without rows in the batch is passed; the other bill is still checked. */
    @Test
    void busBillAuditPassesABillWithoutRows() {
        OperationTestSupport.load("paysecurity.json");
        OperationResult result = OperationTestSupport.run("audit", "ap_busbill", 1005L, 1006L);
        assertEquals(Collections.singletonList((Object) 1006L), result.getSuccessPkIds());
        assertEquals(Arrays.asList(BUS_OVER.split("\n")), OperationTestSupport.messages(result, 1005L));
    }

    @Test
    void busBillSubmitServiceThrowsPastTheOrderRow() {
        OperationTestSupport.load("paysecurity.json");
        new BusPaymentSecuritySubmitCtrlService().execute(new DynamicObject[] {Store.get("ap_busbill", 1004L)});

        // 1006 has no rows and adds no text, so the thrown message holds only BB-5's lines.
        KDBizException e = assertThrows(KDBizException.class,
            () -> new BusPaymentSecuritySubmitCtrlService().execute(new DynamicObject[] {Store.get("ap_busbill", 1005L), Store.get("ap_busbill", 1006L)}));
        assertEquals(BUS_OVER, e.getMessage());
    }

    @Test
    void payableSubmitServiceThrowsPastTheOrderRow() {
        OperationTestSupport.load("paysecurity.json");
        new FinPaymentSecuritySubmitCtrlService().execute(new DynamicObject[] {Store.get("ap_finapbill", 2004L)});

        KDBizException e = assertThrows(KDBizException.class,
            () -> new FinPaymentSecuritySubmitCtrlService().execute(new DynamicObject[] {Store.get("ap_finapbill", 2005L), Store.get("ap_finapbill", 2006L)}));
        assertEquals(FIN_AMT + "\n" + FIN_QTY, e.getMessage());
    }
}
