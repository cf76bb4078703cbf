/*
 * Saves two ap_busbill records from busbillimport.json in one "save" run and checks the outcome
 * per bill. Bill 701 saves and ends with settlement type 1. Bill 702 is refused because the
 * pricing unit on its first entry row is not among the material's units.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.fi.ap.opplugin.OperationTestSupport;

class ApBusBillImportValidatorTest {

    @Test
    void importedRowsNeedAUnitOfTheMaterialAndBlankSettlementTypeGetsTheDefault() {
        OperationTestSupport.load("busbillimport.json");
        OperationResult result = OperationTestSupport.run("save", "ap_busbill", 701L, 702L);

        // getSuccessPkIds lists only bills that passed. The cast to Object makes the expected
        // list's element type match.
        assertEquals(Collections.singletonList((Object) 701L), result.getSuccessPkIds());
        assertEquals(1L, Store.get("ap_busbill", 701L).getLong("settlementtype.id"));
        assertEquals(Collections.singletonList("第1行分录，计价单位不在物料可用的计量单位范围内。"),
            OperationTestSupport.messages(result, 702L));
    }
}
