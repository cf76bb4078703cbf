/*
 * Runs freeze on four ap_payapply bills from freeze.json; only 1001 has a row that is unfrozen,
 * open and with approved minus linked pay amount not zero.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class ApplyPayFreezeOpTest {

    @Test
    void freezePassesOnlyBillsWithAnOpenUnfrozenRowAndAmountLeft() {
        OperationTestSupport.load("freeze.json");
        OperationResult result = OperationTestSupport.run("freeze", "ap_payapply", 1001L, 1002L, 1003L, 1004L);

        assertEquals(Collections.singletonList((Object) 1001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("明细行不存在冻结状态为未冻结和关闭状态为正常的数据，无需冻结。"),
            OperationTestSupport.messages(result, 1002L));
        assertEquals(Collections.singletonList("明细中只能冻结满足条件（“核准金额折结算币”-“关联付款金额”≠0）的数据。"),
            OperationTestSupport.messages(result, 1003L));
        // Bill 1004 fails both checks and gets both messages, the amount one first.
        assertEquals(Arrays.asList("明细中只能冻结满足条件（“核准金额”-“关联付款金额”≠0）的数据。",
            "明细行不存在冻结状态为未冻结和关闭状态为正常的数据，无需冻结。"), OperationTestSupport.messages(result, 1004L));
    }
}
