/*
 * Checks each payment application bill (ap_payapply) in the validation batch for required fields
 * and adds at most one error message per bill, naming every empty field. The header settlement org
 * and settlement currency count as empty when their id reads 0. Each detail row adds its own
 * label, with its seq, when its contact type string is empty or its contact id is 0.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 必录项校验：付款申请单表头的结算组织、结算币别，明细的往来类型、往来户不能为空。
 */
public class MustInputValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Any other entity type is skipped, so the checks below run only for ap_payapply.
            if (!"ap_payapply".equals(bill.getDataEntityType().getName())) {
                continue;
            }
            // Labels are collected so that a bill with several gaps gets a single message. For
            // example, no org plus row 2 without a contact gives 结算组织、明细第2行的往来户.
            List<String> empties = new ArrayList<>(4);
            if (bill.getLong("settleorg.id") == 0L) {
                empties.add(ResManager.loadKDString("结算组织", "MustInputValidator_1", "fi-arapcommon"));
            }
            if (bill.getLong("settlecurrency.id") == 0L) {
                empties.add(ResManager.loadKDString("结算币别", "MustInputValidator_2", "fi-arapcommon"));
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (StringUtils.isEmpty(row.getString("e_asstacttype"))) {
                    empties.add(String.format(ResManager.loadKDString("明细第%s行的往来类型", "MustInputValidator_3", "fi-arapcommon"), row.getString("seq")));
                }
                if (row.getLong("e_asstact.id") == 0L) {
                    empties.add(String.format(ResManager.loadKDString("明细第%s行的往来户", "MustInputValidator_4", "fi-arapcommon"), row.getString("seq")));
                }
            }
            // An empty list adds no error, so the bill passes.
            if (!empties.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写必录项：%s。", "MustInputValidator_0", "fi-arapcommon"),
                    String.join("、", empties)));
            }
        }
    }
}
