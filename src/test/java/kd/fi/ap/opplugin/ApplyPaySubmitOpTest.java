/*
 * Runs submit on ap_payapply bills from payapplysubmit.json and checks status, header sums and the
 * rejections for red rows, held suppliers, amounts beyond the payable plan, manual rows, disabled
 * base data, missing fields, the forced amount check and the core-bill control. Rejected bills
 * keep status A.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/**
 * ap_payapply submit: PA-1 applies 30 of payable AP-1's plan row of 100, of which audited PA-9 holds 70.
 */
class ApplyPaySubmitOpTest {

    @Test
    void submitMarksTheSourceAndSumsTheHeaderAndRejectsRedRowsAndHeldSuppliers() {
        OperationTestSupport.load("payapplysubmit.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1001L, 1002L, 1003L);

        // PA-1 fits exactly: the plan row's 100 less PA-9's 70 leaves 30, the amount PA-1 applies.
        assertEquals(Collections.singletonList((Object) 1001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("明细第1行，申请金额应大于等于应付金额并且小于等于0，请修改。"),
            OperationTestSupport.messages(result, 1002L));
        assertEquals(Collections.singletonList("明细第1行：供应商“S6”已付款保留，不允许付款申请。"),
            OperationTestSupport.messages(result, 1003L));
        DynamicObject bill = Store.get("ap_payapply", 1001L);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("2", bill.getString("billsrctype"));
        // Each of the four header totals must equal 30 by compareTo, so scale is ignored here.
        for (String field : new String[] {"applyamount", "appseleamount", "approvalamount", "aprseleamount"}) {
            assertEquals(0, new BigDecimal(30).compareTo(bill.getBigDecimal(field)), field);
        }
        assertEquals("A", Store.get("ap_payapply", 1002L).getString("billstatus"));
    }

    /** PA-6 over what AP-1's plan row has left and with a manual row; PA-8 with a disabled currency and no payee. */
    @Test
    void submitRejectsExcessManualRowsDisabledBaseDataAndMissingFields() {
        OperationTestSupport.load("payapplysubmit.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1006L, 1008L);

        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        // PA-6 asks for more than those remaining 30 and also has a row without a source; both
        // messages come back in row order.
        assertEquals(Arrays.asList("明细第1行：核准金额超过应付单AP-1付款计划的可申请金额30，请修改。",
            "明细第2行没有来源单据，由上游单据生成的付款申请单不能手工新增明细，请删除该行。"), OperationTestSupport.messages(result, 1006L));
        assertEquals(Arrays.asList("引用的基础资料“USD”已禁用或未审核，请修改。", "请填写必录项：明细第1行的往来户。"),
            OperationTestSupport.messages(result, 1008L));
    }

    /** With amount checking forced, a row applied without its settlement-currency amount is rejected. */
    @Test
    void forcedAmountCheckRejectsAnApplyWithoutSettlementAmount() {
        OperationTestSupport.load("payapplysubmit.json");
        // Without the switch the same bill passes; the fixture is loaded again so the second run
        // starts from it afresh.
        assertEquals(Collections.singletonList((Object) 1007L), OperationTestSupport.run("submit", "ap_payapply", 1007L).getSuccessPkIds());

        OperationTestSupport.load("payapplysubmit.json");
        // isForceValidateAmt turns on the check that rejects a zero settlement-currency apply
        // amount.
        Store.config().put("isForceValidateAmt", "true");
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1007L);

        assertEquals(Collections.singletonList("第1行：申请金额折结算币不应等于0，请检查。"), OperationTestSupport.messages(result, 1007L));
    }

    /** The core-bill control SZJK-PRE-0079 runs in the transaction: PA-4 approves 150 against order PO-1's 100. */
    @Test
    void submitFailsWhenTheApplyExceedsItsCoreBill() {
        OperationTestSupport.load("payapplysubmit.json");
        Store.load("{\"arap_execcontrol\": [{\"id\": 79, \"number\": \"SZJK-PRE-0079\", \"enable\": true}]}");
        OperationResult result = OperationTestSupport.run("submit", "ap_payapply", 1004L);

        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        // This control failure comes back as the result's overall message, not as a per-bill
        // message: 150 approved against PO-1's 100 is beyond tolerance.
        assertEquals("单据编号PA-4：按采购订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和与采购订单明细行相同结算组织价税合计汇总值差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:PO-1",
            result.getMessage());
        // The bill stays A because the submit fails as a whole.
        assertEquals("A", Store.get("ap_payapply", 1004L).getString("billstatus"));
    }
}
