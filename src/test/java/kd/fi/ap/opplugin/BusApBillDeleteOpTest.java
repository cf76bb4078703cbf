/*
 * Runs delete on ap_busbill from busdelete.json; revaluation BB-3 is deleted while red bill BB-2
 * is refused, and the test checks what the successful delete resets and removes.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class BusApBillDeleteOpTest {

    /** BB-3 revalues BB-1; BB-2 is a red bill that keeps BB-1 (1200, 12) within order row 1000 / 10. */
    @Test
    void deletingARevaluationResetsItsSourceAndCostAdjustmentsButARedBillMustStay() {
        OperationTestSupport.load("busdelete.json");
        OperationResult result = OperationTestSupport.run("delete", "ap_busbill", 1003L, 1002L);

        assertEquals(Collections.singletonList((Object) 1003L), result.getSuccessPkIds());
        // Without BB-2, BB-1's 1200 and 12 would exceed order row 1000 and 10, so both the amount
        // and the quantity tolerance checks fail.
        assertEquals(Arrays.asList(
            "单据编号BB-2：物料明细第1行，按采购订单查询的暂估应付单累计应付金额与采购订单价税合计的差异超过容差范围，请修改单据或修改容差方案后重试。",
            "单据编号BB-2：明细第1行，按直接上游采购订单查询的暂估应付单基本数量之和与采购订单收货上限基本数量的差异超过容差范围，请修改单据或修改容差方案后重试。"),
            OperationTestSupport.messages(result, 1002L));
        assertNull(Store.get("ap_busbill", 1003L));
        assertNotNull(Store.get("ap_busbill", 1002L));
        // Deleting BB-3 clears BB-1's revaluation flag and removes cost adjustment 7001, while
        // 7002 stays.
        assertFalse(Store.get("ap_busbill", 1001L).getBoolean("hadrevaluation"));
        assertNull(Store.get("cal_costadjustbill", 7001L));
        assertNotNull(Store.get("cal_costadjustbill", 7002L));
    }
}
