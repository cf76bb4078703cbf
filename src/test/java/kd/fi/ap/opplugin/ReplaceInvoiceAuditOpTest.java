/*
 * Submits and then audits replacement bill 601, and checks the swap on every bill involved. Old
 * invoice 201 gets 100 back as unrelated with used status A, and new invoice 202 ends with nothing
 * unrelated. Payable 301 keeps the old row at 0 and adds a row for 202 of 100, while apply bill
 * 401's invoice rows and links hold only 202.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class ReplaceInvoiceAuditOpTest {

    /** Invoice 201 (100) on payable 301 and apply bill 401 is replaced by invoice 202 (100). */
    @Test
    void auditSwapsTheOldInvoiceForTheNewOnThePayableAndTheApplyBill() {
        OperationTestSupport.load("replaceinv.json");
        // The audit runs only after a successful submit, and both runs must succeed.
        assertTrue(OperationTestSupport.run("submit", "ap_replaceinvapply", 601L).isSuccess());
        assertTrue(OperationTestSupport.run("audit", "ap_replaceinvapply", 601L).isSuccess());

        assertEquals(0, new BigDecimal(100).compareTo(Store.get("ap_invoice", 201L).getBigDecimal("unrelatedamt")));
        assertEquals("A", Store.get("ap_invoice", 201L).getString("usedstatus"));
        assertEquals(0, Store.get("ap_invoice", 202L).getBigDecimal("unrelatedamt").signum());
        DynamicObject payable = Store.get("ap_finapbill", 301L);
        assertEquals(0, payable.getBigDecimal("uninvoicedamt").signum());
        // The old invoice row stays on the payable with a used amount of 0; the new invoice sits
        // on the second row.
        assertEquals(0, payable.getDynamicObjectCollection("inventry").get(0).getBigDecimal("i_usedamt").signum());
        assertEquals(202L, payable.getDynamicObjectCollection("inventry").get(1).getLong("invid"));
        assertEquals(0, new BigDecimal(100).compareTo(payable.getDynamicObjectCollection("inventry").get(1).getBigDecimal("i_usedamt")));
        List<Long> applyInvoices = new ArrayList<>();
        Store.get("ap_payapply", 401L).getDynamicObjectCollection("inventry").forEach(row -> applyInvoices.add(row.getLong("invid")));
        assertEquals(Arrays.asList(202L), applyInvoices);
        assertEquals(Arrays.asList(202L), linkedInvoices("ap_payapply", 401L));
        // For the payable, the test checks only that 202 is among the linked invoices.
        assertTrue(linkedInvoices("ap_finapbill", 301L).contains(202L));
    }

    /**
     * Reads every botp_link that targets the bill, without a filter on sourceentity, and keeps
     * find's order in a list.
     */
    private static List<Long> linkedInvoices(String entity, long billId) {
        QFilter filter = new QFilter("targetentity", "=", entity);
        filter.and("targetid", "=", billId);
        List<Long> ids = new ArrayList<>();
        Store.find("botp_link", filter.toArray()).forEach(link -> ids.add(link.getLong("sourceid")));
        return ids;
    }
}
