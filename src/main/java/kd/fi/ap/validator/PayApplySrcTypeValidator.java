/*
 * For each payment apply that has a sourcebilltype, reports every detail row whose entry_lk
 * collection is empty, giving that row's seq.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 付款申请单来源类型校验：由上游单据（sourcebilltype）生成的付款申请单，每行明细都须关联来源单据（entry_lk）。
 */
public class PayApplySrcTypeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Bills without a source type may hold manually added rows, so they are skipped.
            if (StringUtils.isEmpty(bill.getString("sourcebilltype"))) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                // Each unlinked row gets its own message, so one bill can collect several.
                if (row.getDynamicObjectCollection("entry_lk").isEmpty()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("明细第%s行没有来源单据，由上游单据生成的付款申请单不能手工新增明细，请删除该行。",
                        "PayApplySrcTypeValidator_0", "fi-ap-opplugin"), row.getString("seq")));
                }
            }
        }
    }
}
