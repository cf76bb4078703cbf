/*
 * Checks on submit of ap_replaceinvapply that no invoice, financial payable bill or payment
 * application referenced by the bills' rows belongs to another in-transit replacement application.
 * Beyond the check, it adds ReplaceInvoiceSubmitAndAuditValidator to the operation's validators.
 * After the transaction ends, onTheWayValidate gathers ids from every bill in the batch and runs
 * one ReplaceInvoiceHelper lookup per entity type. It then walks the rows again and removes the
 * current bill's id from each returned set, so anything left counts as another application. The
 * first conflict stops the walk with a KDBizException naming the replacement bill and the
 * conflicting record. onPreparePropertys requests org, billno and the entry fields that this walk
 * reads.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.ap.validator.ReplaceInvoiceSubmitAndAuditValidator;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**
 * ap_replaceinvapply表单提交
 */

public class ReplaceInvoiceSubmitOp extends ArapBaseOp {
    private static final Log logger = LogFactory.getLog(ReplaceInvoiceSubmitOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReplaceInvoiceSubmitAndAuditValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("ReplaceInvoiceSubmitOp endOperationTransaction begin .");
        DynamicObject[] bills = e.getDataEntities();

        onTheWayValidate(bills);
        logger.info("ReplaceInvoiceSubmitOp endOperationTransaction end .");
    }

    /**
     * 校验发票、财务应付单、付款申请单是否存在其他在途的换票申请
     *
     * @param bills 换票申请单
     */
    private void onTheWayValidate(DynamicObject[] bills) {
        // Orgs are pooled across all bills, so each lookup is made for every org in the batch at
        // once.
        Set<Long> orgIds = new HashSet<>(8);
        Set<Long> finApBillIds = new HashSet<>(32);
        Set<Long> invoiceIds = new HashSet<>(32);
        Set<Long> applyIds = new HashSet<>(32);

        for (DynamicObject bill : bills) {
            orgIds.add(bill.getLong("org.id"));

            DynamicObjectCollection oldInvEntry = bill.getDynamicObjectCollection("oldinventry");
            for (DynamicObject oldInvRow : oldInvEntry) {
                long invoiceId = oldInvRow.getLong("o_invid");
                long apBillId = oldInvRow.getLong("o_apbillid");
                long applyId = oldInvRow.getLong("o_applybillid");

                // Invoice ids are added even when zero, while ap bill and payment apply ids of
                // zero (unlinked) are skipped and never looked up.
                invoiceIds.add(invoiceId);
                if (apBillId != 0) {
                    finApBillIds.add(apBillId);
                }
                if (applyId != 0) {
                    applyIds.add(applyId);
                }
            }

            DynamicObjectCollection newInvEntry = bill.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                long invoiceId = newInvRow.getLong("n_invid");
                invoiceIds.add(invoiceId);
            }
        }

        // Collecting first means three queries for the whole batch instead of one per row. Each
        // result is then read by the referenced id.
        Map<Long, Set<Long>> onTheWayInvoiceIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds, new ArrayList<>(invoiceIds));
        Map<Long, Set<Long>> onTheWayFinApIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill", orgIds, new ArrayList<>(finApBillIds));
        Map<Long, Set<Long>> onTheWayApplyIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_payapply", orgIds, new ArrayList<>(applyIds));

        // Second pass: each row's references are compared against the lookup results, and the
        // bill's own id is excluded.
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            String billNo = bill.getString("billno");
            DynamicObjectCollection oldInvEntry = bill.getDynamicObjectCollection("oldinventry");
            for (DynamicObject oldInvRow : oldInvEntry) {
                long invoiceId = oldInvRow.getLong("o_invid");
                long apBillId = oldInvRow.getLong("o_apbillid");
                long applyId = oldInvRow.getLong("o_applybillid");

                Set<Long> onTheWayInvoice4ReplaceIds = onTheWayInvoiceIdsMap.get(invoiceId);
                if (!ObjectUtils.isEmpty(onTheWayInvoice4ReplaceIds)) {
                    // Example: invoice 7 maps to {100, 200} and this bill is 100. Removing 100
                    // leaves {200}, so it is a conflict. A map entry of {100} alone leaves an
                    // empty set, and the row passes. remove changes the set held in the map, so a
                    // later bill in the batch sees it without 100.
                    onTheWayInvoice4ReplaceIds.remove(billId);
                    if (!onTheWayInvoice4ReplaceIds.isEmpty()) {
                        // The exception ends the check, and no later rows or bills are examined.
                        throwErrorBizException(billNo, "ap_invoice", invoiceId);
                    }
                }

                if (apBillId != 0) {
                    Set<Long> onTheWayFinAp4ReplaceIds = onTheWayFinApIdsMap.get(apBillId);
                    if (!ObjectUtils.isEmpty(onTheWayFinAp4ReplaceIds)) {
                        onTheWayFinAp4ReplaceIds.remove(billId);
                        if (!onTheWayFinAp4ReplaceIds.isEmpty()) {
                            throwErrorBizException(billNo, "ap_finapbill", apBillId);
                        }
                    }
                }

                if (applyId != 0) {
                    Set<Long> onTheWayApply4ReplaceIds = onTheWayApplyIdsMap.get(applyId);
                    if (!ObjectUtils.isEmpty(onTheWayApply4ReplaceIds)) {
                        onTheWayApply4ReplaceIds.remove(billId);
                        if (!onTheWayApply4ReplaceIds.isEmpty()) {
                            throwErrorBizException(billNo, "ap_payapply", applyId);
                        }
                    }
                }
            }

            DynamicObjectCollection newInvEntry = bill.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                long invoiceId = newInvRow.getLong("n_invid");

                // New rows have only their invoice checked; their ap bill and payment apply ids
                // are not looked up here.
                Set<Long> onTheWayInvoice4ReplaceIds = onTheWayInvoiceIdsMap.get(invoiceId);
                if (!ObjectUtils.isEmpty(onTheWayInvoice4ReplaceIds)) {
                    onTheWayInvoice4ReplaceIds.remove(billId);
                    if (!onTheWayInvoice4ReplaceIds.isEmpty()) {
                        throwErrorBizException(billNo, "ap_invoice", invoiceId);
                    }
                }
            }
        }


    }

    /**
     * Reads the conflicting record's billno for the message, and leaves it empty when no record
     * matches the id. The label stays receipt bill for ap_invoice and for any name other than the
     * two tested below.
     */
    private void throwErrorBizException(String replaceBillNo, String entityName, long billId) {
        DynamicObject bill = QueryServiceHelper.queryOne(entityName, "billno", new QFilter[]{new QFilter("id", "=", billId)});
        String billNo = "";
        if (bill != null) {
            billNo = bill.getString("billno");
        }

        String entity = ResManager.loadKDString("收票单", "ReplaceInvoiceSubmitOp_0", "fi-ap-opplugin");
        if ("ap_finapbill".equals(entityName)) {
            entity = ResManager.loadKDString("财务应付单", "ReplaceInvoiceSubmitOp_1", "fi-ap-opplugin");
        } else if ("ap_payapply".equals(entityName)) {
            entity = ResManager.loadKDString("付款申请单", "ReplaceInvoiceSubmitOp_2", "fi-ap-opplugin");
        }
        // The placeholders are filled in order: %1$s is the replacement bill number, %2$s the
        // entity label and %3$s the conflicting bill number.
        String errorMessage = String.format(ResManager.loadKDString("换票申请%1$s：提交失败。%2$s%3$s存在其他在途的换票申请，请删除或审核后重试。",
                "ReplaceInvoiceSubmitOp_3", "fi-ap-opplugin"),
                replaceBillNo, entity, billNo);
        throw new KDBizException(errorMessage);
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Calls super first so the base class's field requests are kept before this operation's
        // fields are added.
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("asstacttype");
        fieldKeys.add("asstact");
        fieldKeys.add("billno");

        fieldKeys.add("o_isprepayinv");
        fieldKeys.add("o_invbillno");
        fieldKeys.add("o_serialno");
        fieldKeys.add("o_apbillno");
        fieldKeys.add("o_usedamt");
        fieldKeys.add("o_apbillid");
        fieldKeys.add("o_applybillno");
        fieldKeys.add("o_applybillid");
        fieldKeys.add("o_applybillid");
        fieldKeys.add("o_invbillno");
        fieldKeys.add("o_invid");

        fieldKeys.add("n_isprepayinv");
        fieldKeys.add("n_invid");
        fieldKeys.add("n_invbillno");
        fieldKeys.add("n_serialno");
        fieldKeys.add("n_blueinvid");
        fieldKeys.add("n_blueinvno");
        fieldKeys.add("n_apbillno");
        fieldKeys.add("n_usedamt");
        fieldKeys.add("n_apbillid");
        fieldKeys.add("n_applybillno");
        fieldKeys.add("n_applybillid");

        fieldKeys.add("oldinventry.pid");
        fieldKeys.add("newinventry.pid");
        fieldKeys.add("newinventry.seq");
        fieldKeys.add("oldinventry.seq");
        fieldKeys.add("n_srctype");
    }

}
