/*
 * Goes through the new-invoice rows of each replace bill, acting only on rows whose source is
 * invoice collection. A local invoice with the same serial number in the same org is linked
 * directly. Otherwise the invoice is fetched from the invoice cloud, turned into an audited local
 * invoice by toInvoice and saved, and the cloud record is marked occupied with the local id and
 * number. A missing cloud invoice throws. The replace bills are saved once at the end with their
 * new links.
 */
package kd.fi.ap.business.invoice.collect;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.host.InvoiceCloud;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.ReplaceInvSrcTypeEnum;
import kd.fi.ap.vo.InvoiceCollectParam;

/**
 * 换票申请单的发票采集：新发票分录中来源为发票采集的行，按流水号（n_serialno）把发票云中的发票采集为
 * 已审核的本地收票单（已采集的不重复采集），行上记下收票单（n_invid），发票云中标记为已占用；发票云中没有该流水号时不能采集。
 */
public class CollectInvoiceService implements ICollectInvoiceService {

    @Override
    public void collectInvoice(InvoiceCollectParam param, DynamicObject[] replaceBills) {
        for (DynamicObject replaceBill : replaceBills) {
            long orgId = replaceBill.getLong("org.id");
            for (DynamicObject row : replaceBill.getDynamicObjectCollection("newinventry")) {
                if (!ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(row.getString("n_srctype"))) {
                    continue;
                }
                String serialNo = row.getString("n_serialno");
                // The lookup is scoped to the bill's org, so an invoice with the same serial in
                // another org is not reused.
                DynamicObject local = QueryServiceHelper.queryOne("ap_invoice", "id",
                    new QFilter[] {new QFilter("serialno", "=", serialNo), new QFilter("org", "=", orgId)});
                if (local != null) {
                    row.set("n_invid", local.getLong("id"));
                    // An already collected invoice is linked without touching the cloud record.
                    continue;
                }
                List<DynamicObject> cloudInvoices = InvoiceCloud.query(orgId, Collections.singletonList(serialNo));
                if (cloudInvoices.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("换票申请%1$s：发票云中没有流水号为%2$s的发票，无法采集。",
                        "CollectInvoiceService_0", "fi-ap-business"), replaceBill.getString("billno"), serialNo));
                }
                // Only the first cloud result is used.
                DynamicObject invoice = toInvoice(cloudInvoices.get(0), replaceBill);
                // The new invoice is saved before its id and number are copied to the row and the
                // cloud record.
                SaveServiceHelper.save(new DynamicObject[] {invoice});
                row.set("n_invid", invoice.getLong("id"));
                DynamicObject cloudInvoice = cloudInvoices.get(0);
                cloudInvoice.set("occupied", Boolean.TRUE);
                cloudInvoice.set("billid", invoice.getLong("id"));
                cloudInvoice.set("billno", invoice.getString("billno"));
                SaveServiceHelper.save(new DynamicObject[] {cloudInvoice});
            }
        }
        SaveServiceHelper.save(replaceBills);
    }

    private static DynamicObject toInvoice(DynamicObject cloudInvoice, DynamicObject replaceBill) {
        DynamicObject invoice = new DynamicObject(EntityMetadataCache.getDataEntityType("ap_invoice"));
        // The bill number is the serial number with a CLOUD- prefix.
        invoice.set("billno", "CLOUD-" + cloudInvoice.getString("serialno"));
        // Status C lets the collected invoice pass the audit check that assignment requires.
        invoice.set("billstatus", "C");
        invoice.set("org", replaceBill.get("org"));
        invoice.set("asstacttype", replaceBill.get("asstacttype"));
        invoice.set("receivablessupp", replaceBill.get("asstact"));
        invoice.set("serialno", cloudInvoice.getString("serialno"));
        invoice.set("invoiceno", cloudInvoice.getString("invoiceno"));
        invoice.set("invoicecode", cloudInvoice.getString("invoicecode"));
        invoice.set("invoicestatus", cloudInvoice.getString("invoicestatus"));
        invoice.set("pricetaxtotal", cloudInvoice.getBigDecimal("totalamount"));
        invoice.set("amount", cloudInvoice.getBigDecimal("invoiceamount"));
        invoice.set("tax", cloudInvoice.getBigDecimal("taxamount"));
        // The whole total starts as unrelated, matching pricetaxtotal, so the invoice begins fully
        // free for linking.
        invoice.set("unrelatedamt", cloudInvoice.getBigDecimal("totalamount"));
        return invoice;
    }
}
