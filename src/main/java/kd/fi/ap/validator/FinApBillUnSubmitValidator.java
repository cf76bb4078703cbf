/*
 * Blocks un-submit of a payable that is not in the "unsettle" status when the shared settle-record
 * helper returns a message for its id and org. Bills in "unsettle" are never checked.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.helper.SettleRecordValidateHelper;

/**
 * kd.fi.ap FinApBillUnSubmitValidator 应付单撤销提交校验器
 */
public class FinApBillUnSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject finApBill = data.getDataEntity();
            String settleStatus = finApBill.getString("settlestatus");
            if (!APSettleStatusEnum.UNSETTLE.getValue().equals(settleStatus)){
                String msg = SettleRecordValidateHelper.validate4Bill(finApBill.getPkValue(), finApBill.getLong("org.id"),"ap","unsubmit");
                // A null message means the settle-record check passed. Only a non-null message is
                // reported.
                if(msg != null){
                    this.addErrorMessage(data, msg);
                }
            }
        }
    }
}
