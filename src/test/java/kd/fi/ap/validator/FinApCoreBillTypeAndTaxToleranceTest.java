package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ap.opplugin.OperationTestSupport;

/** ap_finapbill submit: FinApCoreBillTypeValidator and FinApTaxToleranceValidator. */
class FinApCoreBillTypeAndTaxToleranceTest {

    @Test
    void submitRejectsRowsOfDifferentCoreBillTypes() {
        OperationTestSupport.load("finapcoretax.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_finapbill", 3001L, 3002L);

        assertEquals(Collections.singletonList((Object) 3001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("单据编号AP-2：核心单据类型必须一致，请检查。"), OperationTestSupport.messages(result, 3002L));
    }

    /**
     * Supplier 5's row allows 0.1 of tax difference: AP-1 is 0.05 off, AP-3 1.00. AP-4 is supplier 6's,
     * which no row matches, so its tax is not checked.
     */
    @Test
    void taxOutsideTheSupplierToleranceIsReported() {
        OperationTestSupport.load("finapcoretax.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_finapbill", 3001L, 3003L, 3004L);

        assertEquals(Arrays.asList((Object) 3001L, 3004L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("单据编号AP-3：明细第1行，税额与系统自动计算的税额差异超过容差范围，请关注是否存在税务风险。"),
            OperationTestSupport.messages(result, 3003L));
    }
}
