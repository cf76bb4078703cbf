/*
 * Rejects each payable bill whose inventry collection is empty, naming its bill number in the
 * message.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 发票差异调整校验：财务应付单须有发票明细。
 */
public class FinApBillInvDiffAdjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // One missing-detail message per bill.
            if (bill.getDynamicObjectCollection("inventry").isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s：没有发票明细，无需调整发票差异。",
                    "FinApBillInvDiffAdjustValidator_0", "fi-ap-opplugin"), bill.getString("billno")));
            }
        }
    }
}
