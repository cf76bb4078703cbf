/*
 * Blocks un-auditing of payable bills, or withdrawing them under the "unsubmit" operation, while
 * their invoice rows are still bound by assignments. validate first loads the current state of
 * every collected invoice the bills reference through getCollInvoices. It then checks each invoice
 * row's source type against the organization's ap_033 parameter, which it caches per organization.
 * collectInvToValidator reuses that cache's organization keys and the loaded invoices to find
 * other payable bills assigned the same invoices. Last, bills with pending replacement-invoice
 * records are flagged, and each message is attached to its own bill, so every bill in the batch is
 * checked.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * @description 应付单反审核指定校验器
 */
public class FinApBillAnti4AssignValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Caches ap_033 per organization so each organization's parameter is read once; its key
        // set later bounds both the organization filter in collectInvToValidator and the
        // replacement-invoice lookup, so it must be filled by the first loop before those calls.
        Map<Long, Boolean> orgParamMap = new HashMap<>(8);
        // 批量查询关联发票信息
        Map<Long, DynamicObject> collectInvoiceMap = getCollInvoices();
        // Collects the id of every bill in the batch for the replacement-invoice lookup that runs
        // after both checks.
        List<Long> finApBillIds = new ArrayList<>(32);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            finApBillIds.add(info.getLong("id"));
            // 发票明细
            DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
            String billStatus = info.getString("billstatus");
            Long orgPk = info.getDynamicObject("org").getLong("id");
            Boolean param = orgParamMap.get(orgPk);
            if (param == null) {
                param = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_033");
                orgParamMap.put(orgPk, param);
            }
            for (DynamicObject invRow : invEntrys) {
                String iSrcType = invRow.getString("i_srctype");
                // 存在指定发票，请先取消指定
                if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType) && Boolean.FALSE.equals(param) && "C".equals(billStatus)) {
                    // Manually assigned invoice rows block only when ap_033 is false and the bill
                    // status is "C"; a true or null parameter lets them through, because
                    // Boolean.FALSE.equals is false for both.
                    addErrorMessage(dataEntity, ResManager.loadKDString("存在指定发票，请先取消指定。", "FinApBillAnti4AssignOp_0", "fi-ap-opplugin"));
                }
                // 已被收票单指定，请先从收票单处取消指定
                if (InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(iSrcType)) {
                    // Rows assigned from the receipt-invoice side block regardless of parameter or
                    // status, and both checks run on every row, so one bill can collect several
                    // messages.
                    addErrorMessage(dataEntity, ResManager.loadKDString("已被收票单指定，请先从收票单处取消指定。", "FinApBillAnti4AssignOp_1", "fi-ap-opplugin"));
                }
            }
        }
        // 协同开票、发票采集关联发票反审核时校验，收票单指定其他应付单不能反审核
        collectInvToValidator(orgParamMap, collectInvoiceMap);

        // 如果应付单上有未审核的换票
        Map<Long, Set<Long>> onTheWayBillIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill", orgParamMap.keySet(), finApBillIds);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Only the presence of the bill id as a key matters here; the id sets mapped to it are
            // not read.
            if (onTheWayBillIdsMap.containsKey(info.getLong("id"))) {
                // 操作失败。存在未审核的换票记录，请通过联查-查看换票记录删除或审核换票记录后重试。
                String message = ResManager.loadKDString("操作失败。存在未审核的换票记录，请通过联查-查看换票记录删除或审核换票记录后重试。",
                        "FinApBillAnti4AssignValidator_6", "fi-ap-opplugin");
                addMessage(dataEntity, message);
            }
        }
    }

    /**
     * 协同开票、发票采集关联发票反审核时校验，收票单指定其他应付单不能反审核
     *
     * @param orgParamMap      参数
     * @param collectInvoiceMap 发票信息
     */
    private void collectInvToValidator(Map<Long, Boolean> orgParamMap, Map<Long, DynamicObject> collectInvoiceMap) {
        // No bill row referenced a collected invoice, so the query below is skipped.
        if (collectInvoiceMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection finApBills;
        // 组织范围
        QFilter filter = new QFilter("org", "in", orgParamMap.keySet());
        // 发票范围
        filter.and(new QFilter("inventry.invid", "in", collectInvoiceMap.keySet()));
        // 收票人工指定
        filter.and(new QFilter("inventry.i_srctype", "in", InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue()));

        // 开始查询
        finApBills = QueryServiceHelper.query("ap_finapbill", "id,inventry.invid", new QFilter[] { filter });
        // 得到指定应付单的发票id
        Set<Long> assignFinApInvIds = new HashSet<>(16);
        // Each result row is one invoice entry of a matching bill, so the set holds every invoice
        // id that any payable bill in these organizations carries with the assign-from-receipt
        // source type.
        for (DynamicObject finApBill : finApBills) {
            assignFinApInvIds.add(finApBill.getLong("inventry.invid"));
        }
        // Both prefixes contain the %1$s and %2$s placeholders, which are filled with the row's
        // invoice code and number only after a suffix is appended.
        String errorPrefix = "unsubmit".equals(this.getOperateKey())
                ? ResManager.loadKDString("撤销失败。由于发票代码%1$s，发票号码%2$s的收票单反审核失败：",
                "FinApBillAnti4AssignValidator_0", "fi-ap-opplugin")
                : ResManager.loadKDString("反审核失败。由于发票代码%1$s，发票号码%2$s的收票单反审核失败：",
                "FinApBillAnti4AssignValidator_1", "fi-ap-opplugin");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject apBill = dataEntity.getDataEntity();
            // 发票明细
            DynamicObjectCollection invEntrys = apBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntrys) {
                long invId = invRow.getLong("invid");
                DynamicObject collectInvoice = collectInvoiceMap.get(invId);
                // A voucher on the collected invoice blocks the row outright, and continue skips
                // the remaining checks, so each row gets at most one of these messages.
                if (collectInvoice != null && collectInvoice.getBoolean("isvoucher")) {
                    StringBuilder errorMessage = new StringBuilder(errorPrefix);
                    errorMessage.append(ResManager.loadKDString("收票单已生成凭证，不允许操作",
                            "FinApBillAnti4AssignValidator_5", "fi-ap-opplugin"));
                    addErrorMessage(dataEntity, String.format(errorMessage.toString(), invRow.getString("i_invoicecode"), invRow.getString("i_invoiceno")));
                    continue;
                }
                // 协同开票、发票采集单据
                if ((InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype")) || InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(invRow.getString("i_srctype"))) && collectInvoice != null) {
                    // The invoice appears in the assigned set built above, so this row fails
                    // before the amount check is reached.
                    if (assignFinApInvIds.contains(invId)) {
                        // 已指定应付不能反审核，请先取消指定
                        StringBuilder errorMessage = new StringBuilder(errorPrefix);
                        errorMessage.append(ResManager.loadKDString("已指定应付不能反审核，请先取消指定",
                                "FinApBillAnti4AssignValidator_3", "fi-ap-opplugin"));
                        addErrorMessage(dataEntity, String.format(errorMessage.toString(), invRow.getString("i_invoicecode"), invRow.getString("i_invoiceno")));
                        continue;
                    }
                    // 财务应付已指定不能反审核，请先取消指定
                    if (invRow.getBigDecimal("i_usedamt").add(collectInvoice.getBigDecimal("unrelatedamt")).compareTo(collectInvoice.getBigDecimal("pricetaxtotal")) != 0) {
                        StringBuilder errorMessage = new StringBuilder(errorPrefix);
                        errorMessage.append(ResManager.loadKDString("财务应付已指定不能反审核，请先取消指定",
                                "FinApBillAnti4AssignValidator_4", "fi-ap-opplugin"));
                        addErrorMessage(dataEntity, String.format(errorMessage.toString(), invRow.getString("i_invoicecode"), invRow.getString("i_invoiceno")));
                    }
                }
            }
        }
    }

    /**
     * 获取发票信息
     *
     * @return 收票信息
     */
    private Map<Long, DynamicObject> getCollInvoices() {
        // A set, so an invoice shared by several rows or bills is loaded only once.
        Set<Long> allCollectInvoiceIds = new HashSet<>(16);

        Set<String> collectInvoiceSrcTypeEnums = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 应付单信息
            DynamicObject info = dataEntity.getDataEntity();
            // 发票明细
            DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntrys) {
                String iSrcType = invRow.getString("i_srctype");
                if (collectInvoiceSrcTypeEnums.contains(iSrcType)) {
                    allCollectInvoiceIds.add(invRow.getLong("invid"));
                }
            }
        }
        // 没有发票，就不去查了
        if (allCollectInvoiceIds.isEmpty()) {
            return new HashMap<>(2);
        }
        // 获取发票最新信息
        DynamicObject[] allCollectInvoice = BusinessDataServiceHelper.load("ap_invoice", "id,unrelatedamt,pricetaxtotal,isvoucher", new QFilter[] { new QFilter("id", "in", allCollectInvoiceIds)});
        // Keys are the loaded invoice ids, which are unique because they come from a set; a
        // requested id that is not found is simply absent, and callers then get null and skip the
        // collected-invoice checks for that row.
        return Arrays.stream(allCollectInvoice).collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
    }
}
