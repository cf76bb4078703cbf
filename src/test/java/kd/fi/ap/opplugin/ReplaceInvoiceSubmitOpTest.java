/*
 * Tests the submit operation of ap_replaceinvapply replacement applications against the
 * replaceinv.json fixture. Each case reloads the fixture, runs "submit" on application 601 through
 * OperationTestSupport, and reads the result and the stored billstatus back from Store. The
 * failing cases first point a bill reference on application 602 at a bill that 601 also refers to,
 * then save 602. The submit must then be refused with a message naming that bill, and 601 must
 * keep its status.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class ReplaceInvoiceSubmitOpTest {

    /** RP-2, unaudited too, holds only invoice 209. */
    @Test
    void submitPassesForAValidReplacement() {
        OperationTestSupport.load("replaceinv.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_replaceinvapply", 601L);

        assertTrue(result.isSuccess());
        // A successful submit leaves the application at billstatus B.
        assertEquals("B", Store.get("ap_replaceinvapply", 601L).getString("billstatus"));
    }

    @Test
    void submitFailsWhileAnotherUnauditedReplacementHoldsTheSameBill() {
        // One receipt invoice on the new-invoice entry and two bill kinds on the old-invoice entry
        // are tried in turn. Each message names the clashing bill by its own number.
        assertEquals("换票申请RP-1：提交失败。收票单INV-202存在其他在途的换票申请，请删除或审核后重试。",
            submitWhileRp2Holds("newinventry", "n_invid", 202L));
        assertEquals("换票申请RP-1：提交失败。财务应付单AP-301存在其他在途的换票申请，请删除或审核后重试。",
            submitWhileRp2Holds("oldinventry", "o_apbillid", 301L));
        assertEquals("换票申请RP-1：提交失败。付款申请单PA-401存在其他在途的换票申请，请删除或审核后重试。",
            submitWhileRp2Holds("oldinventry", "o_applybillid", 401L));
    }

    /**
     * The fixture is reloaded on every call, so edits to 602 from an earlier call never carry
     * over. Only the first row of the given entry is changed. The row is saved back with
     * Store.save before the run so the operation sees it. The status assertion shows that a
     * refused submit writes no status change.
     */
    private static String submitWhileRp2Holds(String entry, String field, long billId) {
        OperationTestSupport.load("replaceinv.json");
        DynamicObject other = Store.get("ap_replaceinvapply", 602L);
        other.getDynamicObjectCollection(entry).get(0).set(field, billId);
        Store.save(other);
        OperationResult result = OperationTestSupport.run("submit", "ap_replaceinvapply", 601L);

        assertEquals("A", Store.get("ap_replaceinvapply", 601L).getString("billstatus"));
        return result.getMessage();
    }
}
