/*
 * Calls the invoice services directly through the service factory and checks payables and invoices
 * with the shared helpers. Automatic assignment runs for two payables. Release runs first from the
 * payable side and then from the invoice side. Row deletion runs for payable 130 with default and
 * altered parameter flags. Each test loads the fixture first, and the flag test loads it again
 * midway so that its second call starts fresh.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.opplugin.InvoiceTestSupport.amount;
import static kd.fi.ap.opplugin.InvoiceTestSupport.invoice;
import static kd.fi.ap.opplugin.InvoiceTestSupport.links;
import static kd.fi.ap.opplugin.InvoiceTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/** The rules under the invoice jobs: automatic matching, giving amounts back, and the row-delete flags. */
class InvoiceAssignRulesTest {
    private static final String FIN = "ap_finapbill";

    @BeforeEach
    void load() {
        OperationTestSupport.load("invoiceassignrules.json");
    }

    @Test
    void automaticAssignMatchesInvoicesOfTheSameSignUpToTheUninvoicedAmount() {
        // Bills 110 and 111 are assigned automatically in one call with no invoice ids given.
        assignService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE).assign(new AssignInvoiceParam().setBillIds(Arrays.asList(110L, 111L)).setAutoAssign(true));

        // Bill 110 takes 100 from 200 and 20 from 201 and keeps a 0 row for 203, ending with 0
        // uninvoiced. Bill 111 takes -30 from 204. Invoice 203 keeps its -10, and 204 drops to
        // -20.
        assertEquals(Arrays.asList("200=100", "203=0", "201=20"), rows(FIN, 110L));
        assertEquals("0", amount(FIN, 110L, "uninvoicedamt"));
        assertEquals(Collections.singletonList("204=-30"), rows(FIN, 111L));
        assertEquals("0", amount(FIN, 111L, "uninvoicedamt"));
        assertEquals("0 C true", invoice(200L));
        assertEquals("-10 A false", invoice(203L));
        assertEquals("60 B true", invoice(201L));
        assertEquals("-20 B true", invoice(204L));
    }

    @Test
    void eachSideReleasesOnlyItsOwnRowsAndShare() {
        // The payable-side release drops 120's share of 207. Only the 208 row and link stay, its
        // uninvoiced amount reads 50, and 207 keeps its link to payable 121.
        assignService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE).antiAssign(new AssignInvoiceParam().setBillIds(Collections.singletonList(120L)));

        assertEquals(Collections.singletonList("208=100"), rows(FIN, 120L));
        assertEquals("50", amount(FIN, 120L, "uninvoicedamt"));
        assertEquals("50 B true", invoice(207L));
        assertEquals("[208]", links(FIN, 120L).toString());
        assertEquals("[207]", links(FIN, 121L).toString());

        // Releasing invoice 208 from the invoice side removes 120's last row, and its uninvoiced
        // amount goes from 50 to 150. Invoice 208 returns to 100 A false, and 121's 207=30 row
        // stays.
        assignService(ApInvoiceServiceEnum.INVOICEASSIGNFINAP).antiAssign(new AssignInvoiceParam().setInvoiceIds(Collections.singletonList(208L)));

        assertEquals(Collections.emptyList(), rows(FIN, 120L));
        assertEquals("150", amount(FIN, 120L, "uninvoicedamt"));
        assertEquals("100 A false", invoice(208L));
        assertEquals(Collections.singletonList("207=30"), rows(FIN, 121L));
    }

    @Test
    void deleteRowsRemovesOnlyTheGivenInvoices() {
        // With default parameters, invoice 205's row and link leave bill 130 and 206=20 stays.
        // Uninvoiced ends at 10, and invoice 205 at 10 A false.
        deleteRows(new InvEntryDeleteParam(), 205L);

        assertEquals(Collections.singletonList("206=20"), rows(FIN, 130L));
        assertEquals("10", amount(FIN, 130L, "uninvoicedamt"));
        assertEquals("10 A false", invoice(205L));
        assertEquals("[206]", links(FIN, 130L).toString());
    }

    @Test
    void deleteFlagsKeepRowsLinksOrTheBill() {
        // With row deletion off, amounts-only release and the link kept, the 205 row stays at 0
        // and its link stays as well.
        deleteRows(new InvEntryDeleteParam().setDeleteInvRow(false).setOnlyReleaseAmt(true).setNotDeleteBOTP(true), 205L);

        assertEquals(Arrays.asList("205=0", "206=20"), rows(FIN, 130L));
        assertEquals("10", amount(FIN, 130L, "uninvoicedamt"));
        assertEquals("10 A false", invoice(205L));
        assertEquals("[205, 206]", links(FIN, 130L).toString());

        // Reloading the fixture undoes the first call before the second one runs.
        OperationTestSupport.load("invoiceassignrules.json");
        deleteRows(new InvEntryDeleteParam().setSave(false), 205L);

        // With save off, the stored row still reads 205=10, yet the invoice shows 10 A false and
        // the link to 205 is gone.
        assertEquals(Arrays.asList("205=10", "206=20"), rows(FIN, 130L));
        assertEquals("10 A false", invoice(205L));
        assertEquals("[206]", links(FIN, 130L).toString());
    }

    /**
     * Looks the service up by the enum's value. The same interface serves both the payable-side
     * and the invoice-side key.
     */
    private static IAssignInvoiceService assignService(ApInvoiceServiceEnum key) {
        return ArApServiceAPIFactory.getService(key.getValue());
    }

    /**
     * Wraps the invoice ids into a one-entry map for bill 130 and sets it on the given parameter.
     * The value that setter returns is what the row-delete service receives.
     */
    private static void deleteRows(InvEntryDeleteParam param, Long... invoiceIds) {
        Map<Long, Set<Long>> bill4InvoiceMap = Collections.singletonMap(130L, new HashSet<>(Arrays.asList(invoiceIds)));
        IInvoiceEntryDeleteService service = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
        service.deleteInvoiceRow(param.setBill4InvoiceMap(bill4InvoiceMap));
    }
}
