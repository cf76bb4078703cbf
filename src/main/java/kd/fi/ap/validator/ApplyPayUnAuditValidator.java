/*
 * Blocks un-audit of payment applications (ap_payapply) that already have downstream documents,
 * and attaches a message when replacement-invoice records are still pending. validate first
 * gathers every bill id and settlement org id. It then runs the downstream-link and
 * pending-replacement lookups once for the whole batch, and finally checks each bill against both
 * results.
 */
package kd.fi.ap.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

public class ApplyPayUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {

        // 获取单据数据包
        ExtendedDataEntity[] datas = this.getDataEntities();
        Long[] billIds = new Long[datas.length];
        // Settlement orgs go into a set, so each distinct org is passed to the pending-replacement
        // lookup once.
        Set<Long> orgIds = new HashSet<>(8);
        //收集单据id和结算组织
        for (int i = 0; i < datas.length; i++) {
            ExtendedDataEntity data = datas[i];
            DynamicObject finApBill = data.getDataEntity();
            Long billId = finApBill.getLong("id");
            billIds[i] = billId;
            Long settleOrgId = finApBill.getLong("settleorg.id");
            orgIds.add(settleOrgId);
        }
        //单据有下推过，不能反审核
        if (billIds.length > 0) {
            Map<Long, Map<String, Set<Long>>> dirtTargetBillMap = BOTPHelper.findDirtTargetBillMap("ap_payapply", billIds);
            Map<Long, Set<Long>> onTheWayApplyIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_payapply", orgIds, Arrays.asList(billIds));
            for (ExtendedDataEntity data : datas) {
                DynamicObject finApBill = data.getDataEntity();
                Long billId = finApBill.getLong("id");
                Map<String, Set<Long>> targetBills = dirtTargetBillMap.get(billId);
                if (targetBills != null) {
                    // Links to these three target types are dropped before the check, so they
                    // never block un-audit, and any other type left over produces the error; a
                    // bill linked only to cas_paybill ends with an empty map and passes.
                    targetBills.remove("pur_payapply");
                    targetBills.remove("cas_paybill");
                    targetBills.remove("ap_payapplychange");
                    if (!targetBills.isEmpty()) {
                        addErrorMessage(data, ResManager.loadKDString("已生成下游单据，无法进行反审核操作。", "ApplyPayUnAuditValidator_0",
                                "fi-ap-opplugin", new Object[]{}));
                        // A bill already rejected here skips the replacement-record check, so it
                        // receives only one message.
                        continue;
                    }
                }
                //存在未审核的换票记录
                if (onTheWayApplyIdsMap.containsKey(billId)) {
                    // This check uses addMessage, whereas the downstream check above uses
                    // addErrorMessage.
                    addMessage(data, ResManager.loadKDString("操作失败。存在未审核的换票记录，请通过联查-查看换票记录删除或审核换票记录后重试。",
                            "ApplyPayUnAuditValidator_1", "fi-ap-opplugin", new Object[]{}));
                }
            }
        }
    }
}
