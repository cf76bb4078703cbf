/*
 * Blocks unauditing a payment application that has downstream payment bills. BOTPHelper finds the
 * linked cas_paybill ids for each application, and one query loads their billno and billstatus.
 * Every linked payment bill still found then adds a message with its number and status.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 付款单状态校验：付款申请单已生成下游付款单（cas_paybill，不论其状态）时不允许反审核；付款单删除后才可反审核。
 */
public class PayBillStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Long[] billIds = new Long[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            billIds[i] = dataEntities[i].getDataEntity().getLong("id");
        }
        // Maps each application id to its linked payment bill ids. An empty map means no
        // application has downstream bills, so nothing more is queried.
        Map<Long, Set<Long>> payBillIds = BOTPHelper.findDirtTargetBillIds("ap_payapply", billIds, "cas_paybill", "cas_paybill");
        if (payBillIds.isEmpty()) {
            return;
        }
        Set<Long> allPayBillIds = new HashSet<>(8);
        // The ids of all applications are merged so that one query serves the whole batch.
        payBillIds.values().forEach(allPayBillIds::addAll);
        Map<Long, DynamicObject> payBills = new HashMap<>(8);
        for (DynamicObject payBill : QueryServiceHelper.query("cas_paybill", "id,billno,billstatus",
            new QFilter[] {new QFilter("id", "in", allPayBillIds)})) {
            payBills.put(payBill.getLong("id"), payBill);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Each linked payment bill gives its own message, so an application with two payment
            // bills gets two messages.
            for (Long payBillId : payBillIds.getOrDefault(dataEntity.getDataEntity().getLong("id"), new HashSet<>(0))) {
                DynamicObject payBill = payBills.get(payBillId);
                // A linked id with no cas_paybill row found adds no message, so a payment bill
                // that has been deleted no longer blocks.
                if (payBill != null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已生成下游付款单%1$s（状态%2$s），请删除付款单后再反审核。",
                        "PayBillStatusValidator_0", "fi-arapcommon"), payBill.getString("billno"), payBill.getString("billstatus")));
                }
            }
        }
    }
}
