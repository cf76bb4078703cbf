/*
 * Shared reads and writes for received invoices (ap_invoice) and the payable bills that use them.
 * updateInvoiceStatus derives each invoice's link status from its unrelated amount. It uses
 * usedIds to tell invoices held only by payment applies. getInvoiceOtherOccupyMap and
 * getInvoiceMap gather the invoice ids from the inventry rows of payable bills and query the
 * linked bills or invoices. The remaining methods return fixed field or code sets, or delete
 * conversion links in botp_link.
 */
package kd.fi.ap.piaozone;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;

/**
 * 收票单的公共处理：关联状态、发票分录所需字段、发票占用。
 */
public class InvoiceHelper {

    /**
     * 按已关联金额重算收票单状态：usedstatus（A 未关联、B 部分关联、C 全部关联），isreffin（金额已被财务
     * 应付单关联）与 businesssource（关联财务应付单时为 ap_finapbill，只在付款申请单上时为 ap_payapply）。
     */
    public static void updateInvoiceStatus(Long... invoiceIds) {
        // Invoice ids that match nothing give an empty result, and the method returns before
        // querying payment applies or saving.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,pricetaxtotal,unrelatedamt,isreffin,businesssource",
            new QFilter[] {new QFilter("id", "in", invoiceIds)});
        if (invoices.length == 0) {
            return;
        }
        Set<Long> applyInvIds = usedIds("ap_payapply", invoiceIds);
        for (DynamicObject invoice : invoices) {
            BigDecimal total = invoice.getBigDecimal("pricetaxtotal");
            BigDecimal unrelated = invoice.getBigDecimal("unrelatedamt");
            // compareTo rather than equals, so 100 and 100.00 count as equal and the invoice stays
            // unlinked. Example with total 100: unrelated 100 gives A, unrelated 40 gives B,
            // unrelated 0 gives C.
            boolean related = unrelated.compareTo(total) != 0;
            invoice.set("usedstatus", related ? (unrelated.signum() == 0 ? "C" : "B") : "A");
            invoice.set("isreffin", related);
            // An unlinked invoice still named in a payment apply's inventry gets ap_payapply;
            // otherwise it gets a single space.
            invoice.set("businesssource", related ? "ap_finapbill" : (applyInvIds.contains(invoice.getLong("id")) ? "ap_payapply" : " "));
        }
        SaveServiceHelper.save(invoices);
    }

    /**
     * Ids of the given invoices that appear in entity's inventry.invid; duplicate references
     * collapse into one id.
     */
    private static Set<Long> usedIds(String entity, Long[] invoiceIds) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "inventry.invid",
            new QFilter[] {new QFilter("inventry.invid", "in", invoiceIds)})) {
            ids.add(row.getLong("inventry.invid"));
        }
        return ids;
    }

    /**
     * 收票单相关的最终一致性事务业务。
     */
    public static Set<String> getInvoiceECTxBiz() {
        // A new mutable set on each call, so callers may add to it without affecting others.
        return new HashSet<>(Arrays.asList("ap_updatetaxdeduction"));
    }

    /**
     * 删除收票单到目标单据的转换关系。
     */
    public static void deleteRelation(String targetEntity, long targetBillId, long srcInvoiceId) {
        QFilter filter = new QFilter("sourceentity", "=", "ap_invoice");
        // All four conditions must match, so only links from this invoice to this one target bill
        // are deleted.
        filter.and("sourceid", "=", srcInvoiceId).and("targetentity", "=", targetEntity).and("targetid", "=", targetBillId);
        DeleteServiceHelper.delete("botp_link", filter.toArray());
    }

    /**
     * 指定发票与差异调整所需的财务应付单字段。
     */
    public static Set<String> getInvoiceAdjustSelectors() {
        // LinkedHashSet keeps the fields in the listed order.
        return new LinkedHashSet<>(Arrays.asList("billno", "billstatus", "org", "asstact", "currency", "iswrittenoff",
            "sourcebilltype", "pricetaxtotal", "amount", "tax", "uninvoicedamt", "invoicedamt", "inventry.invid",
            "inventry.i_usedamt", "inventry.i_srctype", "inventry.i_pricetaxtotal", "inventry.i_amount", "inventry.i_tax",
            "detailentry.e_taxdiffamt", "detailentry.e_amountdiffamt", "detailentry.e_pricetaxdiffamt"));
    }

    /**
     * 采集或协同来的发票行的来源编码：这类行不能手工删除或取消指定。
     */
    public static Set<String> getCollectInvoiceSrcTypeEnums(boolean withCoordinate) {
        return new HashSet<>(Arrays.asList(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue(), InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue()));
    }

    /**
     * 应付单编号 → 也占用其发票的其他应付单编号；excludeIds 中的应付单不计。
     */
    public static Map<String, Set<String>> getInvoiceOtherOccupyMap(DynamicObject[] finApBills, Set<?> excludeIds) {
        Map<String, Set<String>> occupyMap = new HashMap<>();
        Set<Long> billIds = new HashSet<>();
        Set<Long> invoiceIds = new HashSet<>();
        for (DynamicObject bill : finApBills) {
            billIds.add(bill.getLong("id"));
            bill.getDynamicObjectCollection("inventry").forEach(row -> invoiceIds.add(row.getLong("invid")));
        }
        QFilter filter = new QFilter("inventry.invid", "in", invoiceIds);
        // The passed bills are excluded by id here, so a bill never counts as occupying its own
        // invoices.
        filter.and(new QFilter("id", "not in", billIds));
        Map<Long, Set<String>> otherBillNos = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ap_finapbill", "id,billno,inventry.invid", filter.toArray())) {
            // Bills in excludeIds are dropped before grouping.
            if (!excludeIds.contains(row.getLong("id"))) {
                // Groups the other bills' numbers by invoice id first, then merges them per passed
                // bill below. A passed bill with no shared invoice gets no key.
                otherBillNos.computeIfAbsent(row.getLong("inventry.invid"), k -> new HashSet<>()).add(row.getString("billno"));
            }
        }
        for (DynamicObject bill : finApBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("inventry")) {
                Set<String> others = otherBillNos.get(row.getLong("invid"));
                if (others != null) {
                    occupyMap.computeIfAbsent(bill.getString("billno"), k -> new HashSet<>()).addAll(others);
                }
            }
        }
        return occupyMap;
    }

    /**
     * 应付单发票分录中各收票单：发票 id → 收票单。
     */
    public static Map<Long, DynamicObject> getInvoiceMap(ExtendedDataEntity[] dataEntities) {
        // Invoice ids from every entity's inventry are pooled into one query.
        Set<Long> invoiceIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            dataEntity.getDataEntity().getDynamicObjectCollection("inventry").forEach(row -> invoiceIds.add(row.getLong("invid")));
        }
        Map<Long, DynamicObject> invoiceMap = new HashMap<>();
        for (DynamicObject invoice : BusinessDataServiceHelper.load("ap_invoice", "id,invoicestatus",
            new QFilter[] {new QFilter("id", "in", invoiceIds)})) {
            // Ids with no invoice on record are simply absent from the map.
            invoiceMap.put(invoice.getLong("id"), invoice);
        }
        return invoiceMap;
    }
}
