/*
 * Runs the invoice matching check. Invoices that agree on settlement organisation, counterparty
 * type, counterparty, invoice type and settlement currency pass. One that differs fails the whole
 * operation with a message naming the first differing field.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class Invoice4MatchInoviceOpTest {

    @Test
    void invoicesWithTheSameDimensionsPass() {
        OperationTestSupport.load("match.json");
        OperationResult result = OperationTestSupport.run("matchinvoice", "ap_invoice", 1L, 2L);

        assertEquals(Arrays.asList((Object) 1L, 2L), result.getSuccessPkIds());
    }

    @Test
    void theFirstDifferingFieldFailsTheOperation() {
        OperationTestSupport.load("match.json");
        // Invoice 3 has a different counterparty from 1 and 2, so none of the three succeeds, not
        // even the two that match.
        OperationResult result = OperationTestSupport.run("matchinvoice", "ap_invoice", 1L, 2L, 3L);

        assertFalse(result.isSuccess());
        assertEquals(0, result.getSuccessPkIds().size());
        assertEquals("所选多张收票单往来户不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，请重新选择。",
            result.getMessage());
    }
}
