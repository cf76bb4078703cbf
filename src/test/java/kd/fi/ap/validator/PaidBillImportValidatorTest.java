/*
 * Saves two imported ap_paidbill records from paidbillimport.json in one run. Bill 1201 passes.
 * Bill 1202 is refused because its business date equals the start date, which shows that the rule
 * needs a strictly earlier date.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ap.opplugin.OperationTestSupport;

class PaidBillImportValidatorTest {

    @Test
    void importedPaidBillMustBeDatedBeforeTheStartDate() {
        OperationTestSupport.load("paidbillimport.json");
        OperationResult result = OperationTestSupport.run("save", "ap_paidbill", 1201L, 1202L);

        assertEquals(Collections.singletonList((Object) 1201L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("业务日期（2024-01-01）应早于启用日期（2024-01-01）。"),
            OperationTestSupport.messages(result, 1202L));
    }
}
