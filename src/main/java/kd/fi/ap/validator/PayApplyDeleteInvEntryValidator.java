/*
 * Allows invoice row deletion only for payment applies in status A or B, naming the bill number in
 * each rejection.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款申请单发票行删除校验：只有暂存、已提交的付款申请单才能删除或释放发票行。
 */
public class PayApplyDeleteInvEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String status = applyBill.getString("billstatus");
            // Every other status, including empty or unknown values, is rejected.
            if (!"A".equals(status) && !"B".equals(status)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s：只有暂存、已提交的付款申请单才能删除发票行。",
                    "PayApplyDeleteInvEntryValidator_0", "fi-ap-opplugin"), applyBill.getString("billno")));
            }
        }
    }
}
