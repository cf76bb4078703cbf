/*
 * Audits payables from busexcess.json one at a time and reads the result of each audit. AP-2
 * (2102) passes. AP-3 (2103) is refused against BB-1's row.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ap.opplugin.OperationTestSupport;

class FinApToBusEntryQtyAndAmtToleranceValidatorTest {

    /** BB-1 row 1000 / 10 with 5 % amount tolerance feeds AP-1 (audited 600 / 6), AP-2 (submitted 430 / 4) and draft AP-3 (300 / 3). */
    @Test
    void payableRowsMayNotExceedTheirBusinessBillRow() {
        OperationTestSupport.load("busexcess.json");
        assertEquals(Collections.singletonList((Object) 2102L), OperationTestSupport.run("audit", "ap_finapbill", 2102L).getSuccessPkIds());

        // The limit is 1000 plus 5%, which is 1050. AP-1 and AP-2 make 600 + 430 = 1030, within
        // the limit. AP-3 adds 300 and gives 1330, so it is refused.
        OperationResult result = OperationTestSupport.run("audit", "ap_finapbill", 2103L);
        assertEquals(Collections.singletonList("单据编号AP-3：明细第1行，累计基本数量、价税合计超出上游暂估应付单BB-1第1行的容差范围，请修改单据或修改容差方案后重试。"),
            OperationTestSupport.messages(result, 2103L));
    }
}
