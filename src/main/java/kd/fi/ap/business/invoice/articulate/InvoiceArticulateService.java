/*
 * unArticulate loads the match records and runs the unarticulate check on them. It then sums the
 * amounts per invoice and per bill and invoice pair. It adds the per-invoice sums back to each
 * invoice's unrelated amount and returns each pair's sum on the bill's invoice row and header.
 * Emptied rows and their relations are removed, both sides are saved, the match records are
 * deleted, and invoice statuses are refreshed last.
 */
package kd.fi.ap.business.invoice.articulate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.InvoiceUnArticulateCheckService;

/**
 * 发票与财务应付单的勾稽：撤销勾稽时先检查双方金额字段，再按勾稽记录（ap_matchrecord_verify，分录为
 * billtype/billid 与 assbilltype/assbillid 两方及勾稽金额 amount）把金额还给双方，删除勾稽记录。
 */
public class InvoiceArticulateService implements IInvoiceArticulateService {

    @Override
    public void unArticulate(List<Long> matchRecordIds) {
        DynamicObject[] matchRecords = BusinessDataServiceHelper.load("ap_matchrecord_verify", "id,entry",
            new QFilter[] {new QFilter("id", "in", matchRecordIds)});
        // When no record matches the ids, the method returns before the check and changes nothing.
        if (matchRecords.length == 0) {
            return;
        }
        new InvoiceUnArticulateCheckService().execute((Object) matchRecords);
        Map<Long, BigDecimal> invoiceAmts = new HashMap<>();
        Map<Long, Map<Long, BigDecimal>> finApInvoiceAmts = new HashMap<>();
        for (DynamicObject record : matchRecords) {
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                // Either side of an entry row may hold the payable. For example, billtype
                // ap_finapbill with billid 10 and assbillid 20 gives bill 10 and invoice 20; any
                // other billtype swaps them.
                boolean mainIsFin = "ap_finapbill".equals(row.getString("billtype.number"));
                long finApBillId = row.getLong(mainIsFin ? "billid" : "assbillid");
                long invoiceId = row.getLong(mainIsFin ? "assbillid" : "billid");
                BigDecimal amount = row.getBigDecimal("amount");
                invoiceAmts.merge(invoiceId, amount, BigDecimal::add);
                // merge adds the amounts when the same invoice or the same bill and invoice pair
                // appears more than once, so 30 and 20 become 50.
                finApInvoiceAmts.computeIfAbsent(finApBillId, k -> new HashMap<>()).merge(invoiceId, amount, BigDecimal::add);
            }
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,unrelatedamt",
            new QFilter[] {new QFilter("id", "in", invoiceAmts.keySet())});
        for (DynamicObject invoice : invoices) {
            invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").add(invoiceAmts.get(invoice.getLong("id"))));
        }
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "id,inventry",
            new QFilter[] {new QFilter("id", "in", finApInvoiceAmts.keySet())});
        for (DynamicObject bill : finApBills) {
            // Bills are loaded by this map's keys, so each loaded bill has an entry here.
            Map<Long, BigDecimal> amounts = finApInvoiceAmts.get(bill.getLong("id"));
            List<DynamicObject> emptied = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("inventry")) {
                BigDecimal amount = amounts.get(row.getLong("invid"));
                // Rows for invoices that are not in this bill's records are left untouched.
                if (amount != null) {
                    row.set("i_usedamt", row.getBigDecimal("i_usedamt").subtract(amount));
                    bill.set("invoicedamt", bill.getBigDecimal("invoicedamt").subtract(amount));
                    bill.set("uninvoicedamt", bill.getBigDecimal("uninvoicedamt").add(amount));
                    // Rows whose used amount returns to zero are collected and removed after the
                    // loop, so the collection is not changed while it is being iterated.
                    if (row.getBigDecimal("i_usedamt").signum() == 0) {
                        emptied.add(row);
                    }
                }
            }
            bill.getDynamicObjectCollection("inventry").removeAll(emptied);
            for (DynamicObject row : emptied) {
                InvoiceHelper.deleteRelation("ap_finapbill", bill.getLong("id"), row.getLong("invid"));
            }
        }
        // Both sides are saved before the match records are deleted.
        SaveServiceHelper.save(invoices);
        SaveServiceHelper.save(finApBills);
        DeleteServiceHelper.delete("ap_matchrecord_verify", new QFilter[] {new QFilter("id", "in", matchRecordIds)});
        Set<Long> invoiceIds = new HashSet<>(invoiceAmts.keySet());
        // Status is recomputed for every invoice named in the records.
        InvoiceHelper.updateInvoiceStatus(invoiceIds.toArray(new Long[0]));
    }
}
