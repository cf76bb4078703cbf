/*
 * Submits pairs of ap_finapbill records from finapbillsubmit.json and reloads the fixture in each
 * test. Bills 1101 and 1102 pass. Bills 1103 and 1104 are refused with their own messages.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ap.opplugin.OperationTestSupport;

/** ap_finapbill submit: FinApAdjustValidator and FinApBillSubmitAmountValidatorOld. */
class FinApBillSubmitValidatorsTest {

    @Test
    void buckleAdjustmentMustBeNegative() {
        OperationTestSupport.load("finapbillsubmit.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_finapbill", 1102L, 1103L);

        assertEquals(Collections.singletonList((Object) 1102L), result.getSuccessPkIds());
        // Bill 1103 gets two messages in this order: the row rule, where amount and tax must be
        // negative, then the header rule, where the payable amount must be negative. So both
        // checks report on the same bill.
        assertEquals(Arrays.asList("分录第1行：“调整类型”为扣罚款，请将“金额”和“税额”修改为负数。", "调整类型为“扣罚款”，请修改应付金额为负数。"),
            OperationTestSupport.messages(result, 1103L));
    }

    @Test
    void savedBillMustBeFullyOpenRowByRow() {
        OperationTestSupport.load("finapbillsubmit.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_finapbill", 1101L, 1104L);

        assertEquals(Collections.singletonList((Object) 1101L), result.getSuccessPkIds());
        // Row 1 of bill 1104's detailentry has an unsettled amount different from its payable
        // amount. A bill being submitted must still be wholly unsettled on every row.
        assertEquals(Collections.singletonList("detailentry第1行，未结算金额与应付金额不相等，请检查。"),
            OperationTestSupport.messages(result, 1104L));
    }
}
