/*
 * For each settled bill, asks SettleRecordValidateHelper to check its settlement records for an AP
 * unaudit and turns any non-null reply into an error; unsettled bills are skipped.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.SettleRecordValidateHelper;

/**
 *
 * 校验已结算单据的结算记录状态
 *
 */
public class LiquidationUnSettleValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean isSettled = bill.getBoolean("issettled");
            if (isSettled) {
                // The bill's primary key and org go with the ap and unaudit arguments; null means
                // no objection.
                String msg = SettleRecordValidateHelper.validate4Bill(bill.getPkValue(), bill.getLong("org.id"), "ap", "unaudit");
                if (msg != null) {
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
