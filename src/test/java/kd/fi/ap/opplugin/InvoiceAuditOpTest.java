/*
 * Runs the invoice audit operation on a fixture loaded into the host store. It checks which
 * invoices pass, the error message each refused invoice gets, and the payable bill and link rows
 * that a passing audit writes. The second test deletes one conversion-rule record before auditing,
 * so that an invoice which passes in the first test is then refused.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class InvoiceAuditOpTest {

    /** ap_001 is on for org 1 only; INV-2 is partly linked, INV-3 passes its business bill, INV-4 was collected by AP-9. */
    @Test
    void auditPushesAPayableForEachUnlinkedInvoiceOfARecognisingOrg() {
        OperationTestSupport.load("invoiceaudit.json");
        // Five invoices go through in one batch, so a refused invoice is shown not to stop the
        // others from passing.
        OperationResult result = OperationTestSupport.run("audit", "ap_invoice", 3001L, 3002L, 3003L, 3004L, 3005L);

        // Both 3001 and 3005 pass, yet the query below finds only one payable sourced from an
        // invoice, and it belongs to 3001, so 3005 passes without a payable being pushed.
        assertEquals(Arrays.asList((Object) 3001L, 3005L), result.getSuccessPkIds());
        // A partly linked invoice is refused with the message that it is already linked to a
        // payable.
        assertEquals(Collections.singletonList("单据已关联“财务应付单”，无法继续生成。"), OperationTestSupport.messages(result, 3002L));
        assertEquals(Collections.singletonList("单据编号INV-3：明细第1行，累计价税合计超出上游暂估应付单BB-1第1行的容差范围，请修改单据或修改容差方案后重试。"),
            OperationTestSupport.messages(result, 3003L));
        assertEquals(Collections.singletonList("应付单（AP-9）发票采集生成的收票单，无法手工审核。"), OperationTestSupport.messages(result, 3004L));

        List<DynamicObject> payables = Store.find("ap_finapbill", new QFilter[] {new QFilter("sourcebilltype", "=", "ap_invoice")});
        assertEquals(1, payables.size());
        DynamicObject payable = payables.get(0);
        assertEquals(3001L, payable.getLong("sourcebillid"));
        assertEquals("1", payable.getString("billno"));
        assertEquals(5L, payable.getLong("asstact.id"));
        // compareTo is used instead of equals so that a stored scale such as 1130.00 still matches
        // 1130.
        assertEquals(0, new BigDecimal(1130).compareTo(payable.getBigDecimal("pricetaxtotal")));
        assertEquals(9L, payable.getLong("settlementtype"));
        assertEquals(2, payable.getDynamicObjectCollection("detailentry").size());
        // The link rows from invoice 3001 to the new payable must number two, the same as the
        // payable's detail rows.
        QFilter links = new QFilter("sourceid", "=", 3001L).and("targetid", "=", payable.getLong("id"));
        assertEquals(2, Store.find("botp_link", links.toArray()).size());
    }

    @Test
    void aRecognisingOrgNeedsAnEnabledConversionRule() {
        OperationTestSupport.load("invoiceaudit.json");
        // Removing this conversion-rule record leaves no rule to push with, and the message below
        // reports exactly that.
        Store.delete("botp_crlist", 1000001L);
        OperationResult result = OperationTestSupport.run("audit", "ap_invoice", 3001L);

        assertEquals(Collections.singletonList("无符合条件的转换规则，自动下推财务应付单失败。若无需审核自动下推应付，请前往“系统参数>应付”关闭参数“发票认列”。"),
            OperationTestSupport.messages(result, 3001L));
    }
}
