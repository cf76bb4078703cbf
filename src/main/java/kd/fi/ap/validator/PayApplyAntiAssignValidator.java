/*
 * Rejects each payment apply with no inventry row whose i_srctype equals
 * ApplyInvSrcTypeEnum.ASSIGNINVOICE.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;

/**
 * 付款申请单取消指定发票校验：须有手工指定的发票行。
 */
public class PayApplyAntiAssignValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            // One assigned row is enough; rows of other source types do not count.
            boolean assigned = applyBill.getDynamicObjectCollection("inventry").stream()
                .anyMatch(row -> ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue().equals(row.getString("i_srctype")));
            if (!assigned) {
                addErrorMessage(dataEntity, ResManager.loadKDString("没有手工指定的发票，无需取消指定。", "PayApplyAntiAssignValidator_0", "fi-ap-opplugin"));
            }
        }
    }
}
