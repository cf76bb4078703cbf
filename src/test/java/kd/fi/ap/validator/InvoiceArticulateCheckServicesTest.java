/*
 * Reaches the check services through articulation services looked up with ArApServiceAPIFactory,
 * reloading articulatecheck.json in each test. Articulating payable 1004 and un-articulating match
 * record 703 each throw KDBizException, because a bill's two amount fields do not sum to its
 * price-tax total. Un-articulating 702 succeeds and puts the amounts back on both the payable and
 * the invoice.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.fi.ap.business.invoice.CoordinationInvoiceService;
import kd.fi.ap.business.invoice.articulate.IInvoiceArticulateService;
import kd.fi.ap.opplugin.OperationTestSupport;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/** InvoiceArticulateCheckService and InvoiceUnArticulateCheckService, run by the articulation services. */
class InvoiceArticulateCheckServicesTest {

    @Test
    void articulationStopsOnPayableWhoseInvoicedAmountsDisagree() {
        OperationTestSupport.load("articulatecheck.json");
        // The service is chosen by the enum's value, so the coordination and payable-invoice
        // services are separate lookups.
        CoordinationInvoiceService service = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.COORDINATIONINVOICE.getValue());

        KDBizException e = assertThrows(KDBizException.class, () -> service.articulate(Collections.singletonList(1004L)));
        assertEquals("财务应付单AP-4的已开票金额与未开票金额之和不等于价税合计。", e.getMessage());
        // After the throw, the first invoice row of 1004 still has a zero used amount, so the
        // failed check wrote nothing. compareTo is used because BigDecimal.equals also compares
        // scale.
        assertEquals(0, BigDecimal.ZERO.compareTo(Store.get("ap_finapbill", 1004L).getDynamicObjectCollection("inventry").get(0).getBigDecimal("i_usedamt")));
    }

    @Test
    void unArticulationStopsOnInvoiceWhoseRelatedAmountsDisagree() {
        OperationTestSupport.load("articulatecheck.json");
        IInvoiceArticulateService service = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());

        KDBizException e = assertThrows(KDBizException.class, () -> service.unArticulate(Collections.singletonList(703L)));
        assertEquals("收票单INV-216的已关联金额与未关联金额之和不等于价税合计。", e.getMessage());
    }

    @Test
    void unArticulationGivesTheAmountsBackToBothSides() {
        OperationTestSupport.load("articulatecheck.json");
        IInvoiceArticulateService service = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
        service.unArticulate(Collections.singletonList(702L));

        DynamicObject bill = Store.get("ap_finapbill", 1011L);
        // The payable goes back to nothing invoiced, and its full 100 is uninvoiced again. Its
        // invoice rows are removed.
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("invoicedamt")));
        assertEquals(0, new BigDecimal(100).compareTo(bill.getBigDecimal("uninvoicedamt")));
        assertTrue(bill.getDynamicObjectCollection("inventry").isEmpty());
        DynamicObject invoice = Store.get("ap_invoice", 215L);
        // The invoice regains 60 as unrelated and its used status returns to A. The match record
        // 702 is deleted, so Store.get returns null.
        assertEquals(0, new BigDecimal(60).compareTo(invoice.getBigDecimal("unrelatedamt")));
        assertEquals("A", invoice.getString("usedstatus"));
        assertNull(Store.get("ap_matchrecord_verify", 702L));
    }
}
