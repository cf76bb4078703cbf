/*
 * Runs the save operation on payables of one fixture and checks what it derives or triggers.
 * Saving plain new payable 300 leaves its book date, plan row, pre-entry row, deductible amount
 * and total set. Saving a write-off audits it, settles and verifies it against its source,
 * releases some of the source's invoices, and pushes a numbered reversal of the source's premium.
 * A last test checks the messages for a bill with no number and no matching coding rule, and for a
 * source already written off.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class FinApBillSaveOpTest {

    @Test
    void savePreparesANewPayable() {
        OperationTestSupport.load("finapsave.json");
        OperationResult result = OperationTestSupport.run("save", "ap_finapbill", 300L);

        assertEquals(Collections.singletonList((Object) 300L), result.getSuccessPkIds());
        DynamicObject bill = Store.get("ap_finapbill", 300L);
        assertEquals("2024-03-01", bill.getString("bookdate"));
        assertEquals(3102L, bill.getDynamicObjectCollection("planentity").get(0).getLong("id"));
        assertEquals(1, bill.getDynamicObjectCollection("preentry").size());
        // Uses compareTo so that 10.90 and 109 match whatever scale is stored.
        assertEquals(0, new BigDecimal("10.90").compareTo(bill.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("curdeductibleamt")));
        assertEquals(0, new BigDecimal("109").compareTo(bill.getBigDecimal("pricetaxtotal")));
    }

    /** AP-100's row was verified 4 of 10 before: the red record takes 4 on AP-200's row, the write-off the other 6. */
    @Test
    void savingAWriteOffSettlesVerifiesAndAuditsIt() {
        OperationTestSupport.load("finapsave.json");
        OperationResult result = OperationTestSupport.run("save", "ap_finapbill", 200L);

        assertTrue(result.isSuccess());
        DynamicObject writeOff = Store.get("ap_finapbill", 200L);
        DynamicObject source = Store.get("ap_finapbill", 100L);
        // The write-off ends audited in status C, the source is flagged as written off, and both
        // sides are fully settled.
        assertEquals("C", writeOff.getString("billstatus"));
        assertTrue(source.getBoolean("hadwrittenoff"));
        assertEquals("allsettle", source.getString("settlestatus"));
        assertEquals("allsettle", writeOff.getString("settlestatus"));
        // The source row reads 10/0/900/0 and the write-off row the negated figures, so the two
        // rows cancel out.
        assertEquals("10 0 900 0", verified(source));
        assertEquals("-10 0 -900 0", verified(writeOff));
        // One settle record, one journal entry and three verify records are expected.
        assertEquals(1, Store.find("ap_settlerecord", new QFilter[0]).size());
        assertEquals(1, Store.find("ap_journal", new QFilter[0]).size());
        assertEquals(3, Store.find("ap_verifyrecord", new QFilter[0]).size());
    }

    /** The first detail row's verified and unverified quantity and amount. */
    private static String verified(DynamicObject bill) {
        DynamicObject row = bill.getDynamicObjectCollection("detailentry").get(0);
        // stripTrailingZeros followed by toPlainString turns 900.00 into 900 and a zero of any
        // scale into 0, so the joined string does not depend on stored scale.
        return Stream.of("verifyquantity", "unverifyquantity", "verifyamount", "e_unverifyamount")
            .map(field -> row.getBigDecimal(field).stripTrailingZeros().toPlainString()).collect(Collectors.joining(" "));
    }

    /** INV-802 came by invoice matching and INV-803 is not in status "0": the write-off releases INV-801 alone. */
    @Test
    void aWriteOffReleasesOnlyTheAssignedInvoicesOfItsSource() {
        OperationTestSupport.load("finapsave.json");
        OperationTestSupport.run("save", "ap_finapbill", 200L);

        // The source keeps only the rows of 802 (150) and 803 (50). Its 200 invoiced and 800
        // uninvoiced reflect that, and invoice 801 shows 100 unrelated after its release.
        assertEquals(Arrays.asList("802=150", "803=50"), InvoiceTestSupport.rows("ap_finapbill", 100L));
        assertEquals("200", InvoiceTestSupport.amount("ap_finapbill", 100L, "invoicedamt"));
        assertEquals("800", InvoiceTestSupport.amount("ap_finapbill", 100L, "uninvoicedamt"));
        assertEquals("100", InvoiceTestSupport.amount("ap_invoice", 801L, "unrelatedamt"));
        assertEquals("[802, 803]", InvoiceTestSupport.links("ap_finapbill", 100L).toString());
    }

    /** AP-700 has the premium PR-701: its write-off pushes the premium's reversal, numbered by the coding rule. */
    @Test
    void writingOffASourceWithAPremiumNumbersThePremiumsReversal() {
        OperationTestSupport.load("finapsave.json");
        // Saving 702 writes off AP-700. The result message is passed so that a failure shows its
        // reason.
        OperationResult result = OperationTestSupport.run("save", "ap_finapbill", 702L);

        assertTrue(result.isSuccess(), result.getMessage());
        // The reversal is found by source bill id 701, the premium's id. Exactly one is expected,
        // and it takes the number FA-1 from the coding rule.
        List<DynamicObject> reversals = Store.find("ap_finapbill", new QFilter("sourcebillid", "=", 701L).toArray());
        assertEquals(1, reversals.size());
        assertEquals("FA-1", reversals.get(0).getString("billno"));
    }

    @Test
    void mistakesGiveTheirMessages() {
        OperationTestSupport.load("finapsave.json");
        // Bill 400 is refused with a per-bill message for having no number and no matching coding
        // rule. Bill 500's source is already written off, and that failure shows in the overall
        // result message instead.
        OperationResult noNumber = OperationTestSupport.run("save", "ap_finapbill", 400L);
        OperationResult writtenOff = OperationTestSupport.run("save", "ap_finapbill", 500L);

        assertEquals(Collections.singletonList("财务应付未按要求填写“单据编号”且未找到满足条件的编码规则，请检查。"),
            OperationTestSupport.messages(noNumber, 400L));
        assertFalse(writtenOff.isSuccess());
        assertEquals("源单已经被冲销，请检查。", writtenOff.getMessage());
    }
}
