/*
 * Deletes three invoices in one batch and checks that only 209 goes while 210 and 211 each report
 * their own reason. It also checks that the cloud invoice of the deleted bill is released, while
 * the cloud invoice of a refused bill stays occupied.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class InvoiceDeleteOpTest {

    @Test
    void releasesTheCloudInvoiceUnlessTheInvoiceIsStillInUse() {
        OperationTestSupport.load("invoicedelete.json");
        OperationResult result = OperationTestSupport.run("delete", "ap_invoice", 209L, 210L, 211L);

        assertEquals(Collections.singletonList((Object) 209L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("单据INV-210存在未完成的分布式事务，请稍后再试。"), OperationTestSupport.messages(result, 210L));
        assertEquals(Collections.singletonList("应付单（AP-9）发票采集生成的收票单，无法手工删除。"), OperationTestSupport.messages(result, 211L));
        // Releasing a cloud invoice clears both its occupied flag and its billid, which is set
        // back to 0.
        assertFalse(Store.get("invcloud_invoice", 909L).getBoolean("occupied"));
        assertEquals(0L, Store.get("invcloud_invoice", 909L).getLong("billid"));
        // Cloud invoice 910 keeps its occupied flag because its bill was refused.
        assertTrue(Store.get("invcloud_invoice", 910L).getBoolean("occupied"));
        // A null filter counts every stored invoice, and two remain once 209 is gone.
        assertEquals(2, Store.find("ap_invoice", null).size());
    }
}
