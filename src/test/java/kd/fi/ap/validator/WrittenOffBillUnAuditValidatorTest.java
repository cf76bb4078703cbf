/*
 * Unaudits three write-off payables in one batch. 4004 passes. 4002 fails because undoing it would
 * re-occupy more of estimated payable BB-1 than is left. 4006 fails because it takes part in
 * verify records.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ap.opplugin.OperationTestSupport;

class WrittenOffBillUnAuditValidatorTest {

    /** FA-21's row needs 10 / 100 of BB-1, which has 4 / 40 left; FA-23 sits in verify records of two relations. */
    @Test
    void writeOffCannotBeUnauditedWhenEstimatesFallShortOrItsSourceIsVerified() {
        OperationTestSupport.load("writtenoffunaudit.json");
        OperationResult result = OperationTestSupport.run("unaudit", "ap_finapbill", 4002L, 4004L, 4006L);

        assertEquals(Collections.singletonList((Object) 4004L), result.getSuccessPkIds());
        // By the method comment's figures, 10 needed against 4 left, and 100 against 40, is short,
        // so the text names BB-1.
        assertEquals(Collections.singletonList("反审核会重新占用暂估应付单“BB-1”的未冲回数量与金额、未确认应付数量与金额，额度不足，反审核失败。"),
            OperationTestSupport.messages(result, 4002L));
        assertEquals(Collections.singletonList("参与核销单据的冲销单不允许反审核。"), OperationTestSupport.messages(result, 4006L));
    }
}
