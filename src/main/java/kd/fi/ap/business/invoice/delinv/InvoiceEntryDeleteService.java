/*
 * Loads the bills keyed in the parameter's map and every receipt invoice their entry rows point
 * to, releases the chosen rows in memory, then saves and refreshes invoice status. Only for
 * ap_finapbill does the used amount move from the bill back to the invoice; other entities only
 * lose rows and relations. The three constructor strings choose the bill entity, its entry
 * collection and the row field holding the invoice id, so one class serves several bill types.
 */
package kd.fi.ap.business.invoice.delinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.piaozone.InvoiceHelper;

/**
 * 删除单据发票分录中的发票行，释放收票单：财务应付单的已用金额还给收票单的未关联金额，
 * 删除收票单到单据的转换关系，重算收票单的关联状态（单据不保存时，即单据随之删除时，在事务提交后重算）。
 */
public class InvoiceEntryDeleteService implements IInvoiceEntryDeleteService {
    /**
     * Bill entity key; only "ap_finapbill" triggers the amount transfer.
     */
    private final String entity;
    private final String entryKey;
    private final String invoiceKey;

    public InvoiceEntryDeleteService(String entity, String entryKey, String invoiceKey) {
        this.entity = entity;
        this.entryKey = entryKey;
        this.invoiceKey = invoiceKey;
    }

    @Override
    public void deleteInvoiceRow(InvEntryDeleteParam param) {
        Map<Long, Set<Long>> bill4InvoiceMap = param.getBill4InvoiceMap();
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id," + entryKey,
            new QFilter[] {new QFilter("id", "in", bill4InvoiceMap.keySet())});
        // Collects the invoices to delete plus every invoice still on the bills, so all invoices
        // on these bills are saved and have their status recomputed, not just the released ones.
        Set<Long> invoiceIds = new LinkedHashSet<>();
        bill4InvoiceMap.values().forEach(invoiceIds::addAll);
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection(entryKey).forEach(row -> invoiceIds.add(row.getLong(invoiceKey)));
        }
        // Invoice id to loaded receipt invoice; an id with no ap_invoice record is absent here, so
        // no amount is returned to it.
        Map<Long, DynamicObject> invoices = new HashMap<>();
        for (DynamicObject invoice : BusinessDataServiceHelper.load("ap_invoice", "id,unrelatedamt",
            new QFilter[] {new QFilter("id", "in", invoiceIds)})) {
            invoices.put(invoice.getLong("id"), invoice);
        }
        boolean removeRows = param.isDeleteInvRow();
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            Set<Long> deleteIds = bill4InvoiceMap.get(billId);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            // Matches are gathered first and removed afterwards so the entry collection is not
            // changed while it is being iterated.
            List<DynamicObject> released = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (deleteIds.contains(row.getLong(invoiceKey))) {
                    released.add(row);
                }
            }
            for (DynamicObject row : released) {
                long invoiceId = row.getLong(invoiceKey);
                // Example: a row with i_usedamt 300 against an invoice at unrelatedamt 200 leaves
                // the invoice at 500, raises the bill's uninvoicedamt by 300, lowers invoicedamt
                // by 300 and zeroes the row.
                if ("ap_finapbill".equals(entity)) {
                    BigDecimal used = row.getBigDecimal("i_usedamt");
                    DynamicObject invoice = invoices.get(invoiceId);
                    if (invoice != null) {
                        invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").add(used));
                    }
                    bill.set("uninvoicedamt", bill.getBigDecimal("uninvoicedamt").add(used));
                    bill.set("invoicedamt", bill.getBigDecimal("invoicedamt").subtract(used));
                    row.set("i_usedamt", BigDecimal.ZERO);
                }
                // With deleteInvRow false the row stays on the bill, with its used amount already
                // cleared for ap_finapbill.
                if (removeRows) {
                    rows.remove(row);
                }
                if (!param.isNotDeleteBOTP()) {
                    InvoiceHelper.deleteRelation(entity, billId, invoiceId);
                }
            }
        }
        if (param.isSave()) {
            SaveServiceHelper.save(bills);
        }
        // Invoices are saved whether or not the bills are, because their unrelatedamt has already
        // changed.
        SaveServiceHelper.save(invoices.values().toArray(new DynamicObject[0]));
        Long[] ids = invoiceIds.toArray(new Long[0]);
        if (param.isSave()) {
            InvoiceHelper.updateInvoiceStatus(ids);
            return;
        }
        // The listener is told whether the transaction rolled back; status is only recomputed
        // after a successful commit.
        TX.addCommitListener(rollbacked -> {
            if (!rollbacked) {
                InvoiceHelper.updateInvoiceStatus(ids);
            }
        });
    }
}
