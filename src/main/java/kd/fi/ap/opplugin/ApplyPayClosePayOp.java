/*
 * Closes payment application bills, either whole or only the selected entry rows, then saves them
 * and releases their linked invoices. The work runs in endOperationTransaction under a mutex on
 * the bill ids with the "closepay" tag, and a finally block releases that mutex even when a later
 * step throws. Entry ids listed in the "selectrows" option variable, read as a JSON list, get
 * close status "B"; without that variable every row is closed. After saving and running "savewb"
 * on the same bills, releaseInvoice takes the invoice ids of bills that are fully closed and have
 * no paid rows, and passes them to the invoice-row delete service.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.ApplypaystatusEnum;
import kd.fi.ap.validator.ApplyPayClosePayValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class ApplyPayClosePayOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ApplyPayClosePayOp.class);

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys added here are loaded onto the entities that later events receive; the close logic
        // reads billstatus, paystatus, e_closestatus, e_paidamt and inventry.invid from them.
        List<String> lst = e.getFieldKeys();
        lst.add("exchangerate"); // 单据汇率
        lst.add("applyamount");
        lst.add("approvalamount");
        lst.add("paystatus"); // 付款状态
        lst.add("billstatus"); // 单据状态
        lst.add("e_paidamt"); // 已付金额
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("e_corebillid");
        lst.add("e_corebillentryid");
        lst.add("e_approvedamt"); // 核准金额
        lst.add("e_approvedseleamt"); // 核准金额(结算币)
        lst.add("lockedamt"); // 冻结[结算币]金额
        lst.add("settleorg"); // 结算组织
        lst.add("e_closestatus"); // 关闭状态
        lst.add("isprepayinvoice");
        lst.add("inventry.i_srctype"); // 来源类型
        lst.add("inventry.invid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        ApplyPayClosePayValidator v = new ApplyPayClosePayValidator();
        e.addValidator(v);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        // The same id set is used to take the lock and, in the finally block, to release it, so
        // both calls cover exactly the bills being closed.
        Set<Long> applyBillIds = Arrays.stream(entities)
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
        MutexLockHelper.requireMutex("ap_payapply", applyBillIds, "closepay", ResManager.loadKDString(
                "并发冲突，付款申请单申请互斥锁失败，稍后再试。",
                "ApplyPayClosePayOp_0", "fi-ap-opplugin", new Object[]{}));

        try {
            Map<String, String> paramMap = this.getOption().getVariables();
            String selectrows = paramMap.get("selectrows");
            logger.info("selectrows:"+selectrows);
            for (DynamicObject appBill : entities) {
                DynamicObjectCollection entrys = appBill.getDynamicObjectCollection("entry");

                // A null or empty selectrows value means no rows were picked, so every row is
                // closed and the bill status stays "D".
                if (ObjectUtils.isEmpty(selectrows)) {
                    // 未指定行时整单关闭
                    appBill.set("billstatus", "D");
                    for (DynamicObject entry : entrys) {
                        entry.set("e_closestatus", "B");
                    }
                } else {
                    // 反序列化为List<Long>
                    List<Long> selectrowList = (List<Long>) SerializationUtils.fromJsonString(selectrows, List.class);

                    // 关闭选中的行，仍有正常行时单据状态为E，否则整单关闭
                    appBill.set("billstatus", "D");
                    // Billstatus starts at "D" and becomes "E" if any row is still "A" after the
                    // selected rows are closed. For example, rows A, A, B with selectrows [row1]
                    // leave row2 open, giving "E". Selecting row1 and row2 closes all three, so
                    // the status stays "D".
                    for (DynamicObject entry : entrys) {
                        if (selectrowList.contains(entry.getLong("id"))) {
                            entry.set("e_closestatus", "B");
                        }
                        if ("A".equals(entry.getString("e_closestatus"))){
                            appBill.set("billstatus", "E");
                        }
                    }
                }
                // This check reads the billstatus set just above, so only bills closed in full and
                // still unpaid switch to "no payment required"; bills left at "E" keep their pay
                // status.
                String payStatus = appBill.getString("paystatus");
                String billstatus = appBill.getString("billstatus");
                // 关闭单据行后，如果单据付款状态为未付款状态，并且整单关闭，将单据付款状态改为无需支付
                if (ApplypaystatusEnum.Unpaid.getValue().equals(payStatus)
                    && "D".equals(billstatus)){
                    appBill.set("paystatus", ApplypaystatusEnum.Norequired.getValue());
                }
            }

            // The direct save comes first, and then "savewb" runs on the same primary keys with
            // "mutex_writeback" set to "false". assertResult checks that result before any invoice
            // is released.
            if (EmptyUtils.isNotEmpty(entities)) {
                SaveServiceHelper.save(entities);

                Object[] ids = Arrays.stream(entities).map(DataEntityBase::getPkValue).toArray(Object[]::new);
                OperateOption option = OperateOption.create();
                option.setVariableValue("mutex_writeback", "false");
                OperationResult saveResult = OperationServiceHelper.executeOperate("savewb", "ap_payapply", ids, option);
                OperationHelper.assertResult(saveResult);
            }

            // releaseInvoice reads the in-memory billstatus set in the loop above, so it must run
            // after that loop.
            releaseInvoice(entities);
        } finally {
            MutexLockHelper.batchRelease("ap_payapply", applyBillIds, "closepay");
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    /**
     * Builds a map from bill id to the invoice ids on its "inventry" rows. It includes only bills
     * with status "D" that have no entry with a nonzero e_paidamt. When the map is empty, the
     * delete service is never called.
     */
    private void releaseInvoice(DynamicObject[] dataEntities) {
        Map<Long, Set<Long>> apply4InvoiceMap = new HashMap<>(8);

        // 只处理整单关闭的单据
        for (DynamicObject applyBill : dataEntities) {
            if (!"D".equals(applyBill.getString("billstatus"))) {
                continue;
            }
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            // Any nonzero paid amount counts, negative values included. Paid amounts 0 and 0 give
            // a count of 0, so the bill's invoices are released; 0 and 100 give 1, so the bill is
            // skipped.
            long payRowNumber = entry.stream()
                    .filter(applyRow -> applyRow.getBigDecimal("e_paidamt").compareTo(BigDecimal.ZERO) != 0)
                    .count();
            if (payRowNumber != 0) {
                // 存在已付金额不为0的行时，不释放该单据关联的发票
                continue;
            }
            Long applyId = applyBill.getLong("id");
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                // getOrDefault followed by put adds to one set per bill, so an invoice id repeated
                // across rows is stored once. A bill with no invoice rows never enters the map.
                Set<Long> deleteInvoiceIds = apply4InvoiceMap.getOrDefault(applyId, new HashSet<>(8));
                deleteInvoiceIds.add(invRow.getLong("invid"));
                apply4InvoiceMap.put(applyId, deleteInvoiceIds);
            }
        }

        if (apply4InvoiceMap.isEmpty()) {
            return;
        }

        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        // The bill-close flag is sent together with the bill-to-invoice map to the service
        // registered under APPLYDELETEINVROW.
        deleteParam.setBillClose(Boolean.TRUE).setBill4InvoiceMap(apply4InvoiceMap);
        IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory
                .getService(ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
    }
}
