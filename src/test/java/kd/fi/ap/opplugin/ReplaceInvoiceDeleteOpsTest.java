/*
 * Runs delete and deleteinventry on replacement bill 600 against a fixture reloaded before each
 * test. It checks the bill, its invoice rows and its links through InvoiceTestSupport.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.opplugin.InvoiceTestSupport.invoice;
import static kd.fi.ap.opplugin.InvoiceTestSupport.links;
import static kd.fi.ap.opplugin.InvoiceTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** The invoice jobs of ap_replaceinvapply: delete, and delete new invoice rows. */
class ReplaceInvoiceDeleteOpsTest {
    private static final String REPLACE = "ap_replaceinvapply";

    @BeforeEach
    void load() {
        OperationTestSupport.load("replaceinvdelete.json");
    }

    @Test
    void deleteReleasesTheCollectedNewInvoices() {
        // A null key and value run the delete with no option variable.
        OperationResult result = run("delete", REPLACE, null, null, 600L);

        assertEquals(Collections.singletonList((Object) 600L), result.getSuccessPkIds());
        assertNull(Store.get(REPLACE, 600L));
        assertTrue(links(REPLACE, 600L).isEmpty());
        // "50 A false" means invoice 521 has 50 unrelated again, used status A, and no payable
        // holding it.
        assertEquals("50 A false", invoice(521L));
    }

    @Test
    void deleteInvEntryRemovesTheChosenNewInvoiceRow() {
        // invPks names invoice 521, so only its new row goes, while 522's row with a used amount
        // of 0 and its link stay.
        OperationResult result = run("deleteinventry", REPLACE, "invPks", "[521]", 600L);

        assertEquals(Collections.singletonList((Object) 600L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("522=0"), InvoiceTestSupport.rows(REPLACE, 600L));
        assertEquals("[522]", links(REPLACE, 600L).toString());
    }
}
