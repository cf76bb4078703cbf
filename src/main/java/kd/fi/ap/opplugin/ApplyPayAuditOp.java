/*
 * Audit operation for payment applications. It adds supplier pay-hold, excess and invoice
 * validators. Inside the transaction it first sets the local-currency approved amounts equal to
 * the original-currency ones when the exchange rate is 1, and at the end of the transaction it
 * refreshes the status of the invoices linked in the invoice entries. After the transaction, each
 * audited bill whose supplier payees include collaborative suppliers is pushed to purchasing
 * through a dispatched service, with failures only logged.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.PayApplyInvoiceValidator;
import kd.fi.ap.validator.SupplierPayHoldValidator;
import kd.fi.arapcommon.validator.PayApplyExcessValidator;

/**
 * @description :付款申请单审核插件
 */
public class ApplyPayAuditOp extends ApBaseBillOp {

    private static final Log log = LogFactory.getLog(ApplyPayAuditOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        log.info("ApplyPayAuditOp.onAddValidators start");
        e.addValidator(new SupplierPayHoldValidator());
        e.addValidator(new PayApplyExcessValidator());
        //根据获取采购发票的开关进行校验
        e.addValidator(new PayApplyInvoiceValidator());
        log.info("ApplyPayAuditOp.onAddValidators end");
    }

    /**
     * @param e 事务执行前
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        log.info("ApplyPayAuditOp.beginOperationTransaction start");
        DynamicObject[] entities = e.getDataEntities();
        // The amounts are corrected on the bills being audited before the rest of the transaction
        // runs.
        locAmountFieldCorrection(entities);
        log.info("ApplyPayAuditOp.beginOperationTransaction end");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        log.info("ApplyPayAuditOp.endOperationTransaction start");
        // Invoice ids from all bills are collected and updated in one call.
        invoiceUpdateInvoiceStatus(e.getDataEntities());
        log.info("ApplyPayAuditOp.endOperationTransaction end");
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        log.info("ApplyPayAuditOp.afterExecuteOperationTransaction start");
        DynamicObject[] payApplys = e.getDataEntities();
        // Each bill is pushed on its own, so one failure does not stop the others.
        for (DynamicObject payApply : payApplys) {
            //将审核后的付款申请单推送协同
            try {
                pushBillToPurPayApply(payApply);
            } catch (Exception exc) {
                // 推送异常只记录日志，不向用户报错
                log.info(exc.getMessage());
            }
        }
        log.info("ApplyPayAuditOp.afterExecuteOperationTransaction end");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validators and the steps below read these fields from the bills, so each one they
        // use is requested here.
        List<String> lst = e.getFieldKeys();
        lst.add("applyamount");
        lst.add("settleorg");
        lst.add("approvalamount");
        lst.add("paystatus");
        lst.add("billstatus");
        //费用分录
        lst.add("e_paidamt");    //已付金额（本位币）
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("e_approvedamt");
        lst.add("e_asstacttype");
        lst.add("e_asstact");
        lst.add("e_approvedseleamt");
        lst.add("settleorg");
        // 申请金额（本位币）=建议的详情：原币金额=本位币金额。本位币金额在分录会分摊，合计不等于头
        lst.add("aprseleamount");
        // 汇率
        lst.add("exchangerate");
        //推单参数
        lst.add("entry.seq");
        lst.add("entry_lk");
        lst.add("entry_lk_sbillid");
        lst.add("entry_lk_sid");
        lst.add("entry.e_corebillid");
        lst.add("entry.e_corebillno");
        lst.add("entry.e_corebillentryid");
        lst.add("entry.e_corebilltype");
        lst.add("entry.e_paymenttype");
        // 根据获取采购发票的开关进行校验
        lst.add("inventry.i_srctype");
        lst.add("inventry.invid");
        lst.add("inventry.i_serialno");
        lst.add("entry.e_paymenttype");
        lst.add("entry.e_asstacttype");
        lst.add("entry.e_approvedseleamt");
        lst.add("entry.e_asstact");
        lst.add("isprepayinvoice");
        lst.add("sourcebilltype");
        lst.add("aprseleamount");
        // billstatus
        lst.add("billstatus");
        // settleorg
        lst.add("settleorg");
        // settlecurrency
        lst.add("settlecurrency");
        lst.add("billtype");
        lst.add("i_asstactname");
        // inventry.seq
        lst.add("inventry.seq");
    }

    private void invoiceUpdateInvoiceStatus(DynamicObject[] entities) {

        // A set, so an invoice linked from several rows or bills is updated only once.
        Set<Long> needUpdateInvStatusIds = new HashSet<>(8);
        for (DynamicObject applyBill : entities) {
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                needUpdateInvStatusIds.add(invRow.getLong("invid"));
            }
        }
        // Called even when no bill has invoice rows, with an empty array.
        InvoiceHelper.updateInvoiceStatus(needUpdateInvStatusIds.toArray(new Long[0]));
    }

    /**
     * 将付款申请单的数据推送到协同
     *
     * @param payApply 付款申请单
     */
    private void pushBillToPurPayApply(DynamicObject payApply) {
        Map<String, Object> param = new HashMap<>();
        // The result is unboxed in the check below, so the service must return a non-null Boolean.
        Boolean isCQConfig = (Boolean) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                "isCQConfig", new Object[]{});
        if (!isCQConfig)
            return;
        List<Object> entryIds = getSuppCollaEntries(payApply);
        // No push takes place when no entry has a collaborative supplier as payee.
        if (ObjectUtils.isEmpty(entryIds))
            return;
        param.put("entryids", entryIds);
        param.put("id", payApply.getLong("id"));
        DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                "pushBillToPurPayApply", new Object[]{param});
    }

    /**
     * 获取付款申请单里收款人是协同供应商的分录id，便于回写审核状态和付款状态
     *
     * @param payApply 付款申请单
     * @return 返回结果
     */
    private List<Object> getSuppCollaEntries(DynamicObject payApply) {
        DynamicObjectCollection entries = payApply.getDynamicObjectCollection("entry");
        Map<Long, Long> entryAsstactMap = new HashMap<>(entries.size());
        Map<Long, Long> finalMap = new HashMap<>(entries.size());
        List<Object> entryIds = new ArrayList<>(entries.size());
        //收款人是供应商的分录
        for (DynamicObject entry : entries) {
            // Only rows whose payee type is bd_supplier are considered.
            if (!"bd_supplier".equals(entry.getString("e_asstacttype")))
                continue;
            //分录id
            long entryId = entry.getLong("id");
            //供应商id
            DynamicObject asstact = entry.getDynamicObject("e_asstact");
            // One supplier-type row with no payee ends the method with an empty list, so the bill
            // is not pushed even if other rows qualify.
            if (ObjectUtils.isEmpty(asstact))
                return new ArrayList<>();
            long asstactId = asstact.getLong("id");
            entryAsstactMap.put(entryId, asstactId);
        }
        List<Long> asstactIds = new ArrayList<>(entryAsstactMap.size());
        // Supplier ids follow map order; the same supplier appears more than once when several
        // rows pay it.
        entryAsstactMap.entrySet().stream().forEach(entry -> asstactIds.add(entry.getValue()));
        //加载收款人涉及的供应商信息
        Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,issuppcolla", new QFilter[]{new QFilter("id", "in", asstactIds)});
        //移除非协同供应商的id
        for (Map.Entry<Object, DynamicObject> supplierEntry : suppliers.entrySet()) {
            DynamicObject supplier = supplierEntry.getValue();
            if (!supplier.getBoolean("issuppcolla")) {
                Long supplierId = supplier.getLong("id");
                // removeAll drops every occurrence of that id.
                asstactIds.removeAll(new ArrayList<>(Collections.singletonList(supplierId)));
            }
        }

        // Rows 11→5 and 12→6, with supplier 5 collaborative and 6 not, leave asstactIds as [5], so
        // finalMap is {11=5} and the result is [11].
        entryAsstactMap.entrySet().stream().filter(entry -> asstactIds.stream().anyMatch(id -> id.equals(entry.getValue()))).forEach(entry -> {
            finalMap.put(entry.getKey(), entry.getValue());
        });

        for (Long key : finalMap.keySet()) {
            entryIds.add(key);
        }


        return entryIds;
    }

    /**
     * 申请单金额本位币字段订正
     *
     * @param entities 进行修正的申请单
     */
    private void locAmountFieldCorrection(DynamicObject[] entities) {
        // Only bills whose exchange rate compares equal to 1 are touched, so 1.00 counts as well;
        // bills with other rates keep their stored local amounts.
        for (DynamicObject bill : entities) {
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            if (rate.compareTo(BigDecimal.ONE) == 0) {
                //  申请金额（本位币）=建议的详情：原币金额=本位币金额。本位币金额在分录会分摊，合计不等于头
                bill.set("aprseleamount", bill.getBigDecimal("approvalamount"));
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    // Each row's local approved amount is set from that row's original approved
                    // amount.
                    entry.set("e_approvedseleamt", entry.getBigDecimal("e_approvedamt"));
                }
            }
        }
    }
}
