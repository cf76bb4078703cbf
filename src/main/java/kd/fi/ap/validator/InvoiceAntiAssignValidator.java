/*
 * Checks a request to cancel the assignment of input invoices to financial payable bills
 * ("ap_finapbill"). It gathers the batch's org and invoice ids and queries the payable bills'
 * invoice entry rows for those invoices. From those rows it builds a map from invoice id to the
 * bills whose row source type is the assign-to-payable value, and a map from bill id to bill
 * number. Invoices with no assignment get an error. Assigned invoices get a message naming any of
 * their bills that ReplaceInvoiceHelper returns as on the way.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;

/**
 * 进项发票--反指定校验器
 *
 */
public class InvoiceAntiAssignValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>(8);
        Set<Long> invoiceIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject invoice = dataEntity.getDataEntity();
            orgIds.add(invoice.getLong("org.id"));
            invoiceIds.add(invoice.getLong("id"));
        }
        //根据发票id 查找指定来源为 指定应付单的发票id列表
        if(!invoiceIds.isEmpty()){
            // The org filter limits rows to the batch's organisations, so a bill in another org
            // that holds the invoice is not found and the invoice counts as unassigned.
            QFilter filter = new QFilter("org", "in", orgIds);
            filter.and(new QFilter("inventry.invid", "in", invoiceIds));
            DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap",
                    "ap_finapbill","id,billno,inventry.invid invid,inventry.i_srctype i_srctype", new QFilter[]{filter},
                    "");
            Map<Long, Set<Long>> inv4FinApIdsMap = new HashMap<>(16);
            Map<Long, String> finApBillNoMap = new HashMap<>(8);
            // Each row is one invoice entry line. Every bill's number is recorded, but only rows
            // with the assign source type enter the invoice map; e.g. invoice 7 on bill 100
            // (assigned) and bill 101 (other type) gives 7 -> {100}, with both numbers kept.
            for (Row finApRow : finApDataSet) {
                Long billId = finApRow.getLong("id");
                Long invId = finApRow.getLong("invid");
                finApBillNoMap.put(billId, finApRow.getString("billno"));
                if (InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(finApRow.getString("i_srctype"))) {
                    // Using a set means a bill that holds the same invoice on several rows is
                    // counted once for that invoice.
                    Set<Long> apBillIds = inv4FinApIdsMap.getOrDefault(invId, new HashSet<>(8));
                    apBillIds.add(billId);
                    inv4FinApIdsMap.put(invId, apBillIds);
                }
            }
            // Releases the query's DataSet once it has been read, before the on-the-way lookup
            // runs.
            finApDataSet.close();
            //目前在途的应付单
            Map<Long, Set<Long>> onTheWayFinApIdsMap = ReplaceInvoiceHelper
                    .returnOnTheWayBillIds("ap_finapbill", orgIds, new ArrayList<>(finApBillNoMap.keySet()));
            // The on-the-way lookup receives every bill found, not only assigned ones; below, only
            // its key set is read, as bill ids.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject invoice = dataEntity.getDataEntity();
                long invoiceId = invoice.getLong("id");
                //整单未关联金额与价税合计相等，且未被指定应付的
                if (invoice.getBigDecimal("unrelatedamt").compareTo(invoice.getBigDecimal("pricetaxtotal")) == 0
                        && !inv4FinApIdsMap.containsKey(invoiceId)) {
                    // The two error branches differ only in their text; when the unrelated amount
                    // differs from the price-tax total, the message also directs the user to the
                    // payable bill.
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("没有指定应付，无需取消指定。", "InvoiceAntiAssignValidator_0",
                                    "fi-ap-opplugin"));
                } else if (invoice.getBigDecimal("unrelatedamt").compareTo(invoice.getBigDecimal("pricetaxtotal")) != 0
                        && !inv4FinApIdsMap.containsKey(invoiceId)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("没有指定应付，无需取消指定。若需释放应付，请下查到财务应付单进行处理。", "InvoiceAntiAssignValidator_1",
                                    "fi-ap-opplugin"));
                } else {
                    // Reached only when the invoice has an assignment entry in the map.
                    Set<Long> apBillIds = inv4FinApIdsMap.get(invoiceId);
                    if (!ObjectUtils.isEmpty(apBillIds)) {
                        List<String> finApBillNos = new ArrayList<>(8);
                        for (Long apBillId : apBillIds) {
                            // Only assigned bills that appear as keys in the on-the-way map are
                            // listed.
                            if (onTheWayFinApIdsMap.containsKey(apBillId)) {
                                finApBillNos.add(finApBillNoMap.get(apBillId));
                            }
                        }
                        if (!finApBillNos.isEmpty()) {
                            // All blocked bill numbers for one invoice go into a single message
                            // joined by commas, so bills AP-1 and AP-2 give "AP-1,AP-2".
                            this.addMessage(dataEntity,
                                    String.format(ResManager
                                            .loadKDString(
                                                    "操作失败。财务应付单%1$s存在未审核的换票记录，请通过财务应付单-联查-查看换票记录删除或审核换票记录后重试。",
                                                    "InvoiceAntiAssignValidator_2", "fi-ap-opplugin"),
                                            String.join(",", finApBillNos)));
                        }
                    }
                }
            }
        }
    }
}
