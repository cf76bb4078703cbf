/*
 * Submits two ap_busbill records from payproperty.json in one run. Bill 2001 passes. Bill 2002 is
 * refused because the amount-basis flag on its payment property does not match the control basis
 * of the upstream acceptance line type. The message tells the user that the flag decides this
 * bill's basis.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ap.opplugin.OperationTestSupport;

class ApPayPropertyValidatorTest {

    /** Both bills are amount-based; acceptance 801's line type controls by amount ("1"), 802's does not. */
    @Test
    void submitRejectsAPaymentPropertyThatDiffersFromTheAcceptanceLineType() {
        OperationTestSupport.load("payproperty.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_busbill", 2001L, 2002L);

        assertEquals(Collections.singletonList((Object) 2001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("单据编号BB-2：与上游单据行类型中的控制基准不一致，请修改成一致后再提交。本单据的控制基准由“款项性质”的“是否金额基准”标识决定。"),
            OperationTestSupport.messages(result, 2002L));
    }
}
