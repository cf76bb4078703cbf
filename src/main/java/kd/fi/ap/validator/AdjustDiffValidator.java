/*
 * Checks each bill before invoice difference adjustment. Bills of organizations where
 * ap_invdiffadjust is off are skipped unless ignoreSysParam is set. A written-off bill is
 * rejected, and so is any other bill whose status is not C.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 发票差异调整校验：组织启用发票差异调整（参数 ap_invdiffadjust，或忽略参数）时，只有已审核、
 * 非冲销的财务应付单才能调整或释放发票差异。
 */
public class AdjustDiffValidator extends AbstractValidator {
    /**
     * Set through setIgnoreSysParam before validation runs; when true every bill is checked
     * whatever the organization parameter says.
     */
    private boolean ignoreSysParam;

    public void setIgnoreSysParam(boolean ignoreSysParam) {
        this.ignoreSysParam = ignoreSysParam;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!ignoreSysParam && !SystemParameterHelper.getAPBooleanParam(bill.getLong("org.id"), "ap_invdiffadjust")) {
                continue;
            }
            // The written-off check comes first, so such a bill gets only that message even if it
            // is also unaudited.
            if (bill.getBoolean("iswrittenoff")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s：冲销单不允许调整发票差异。",
                    "AdjustDiffValidator_0", "fi-ap-opplugin"), bill.getString("billno")));
            } else if (!"C".equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s：未审核的单据不允许调整发票差异。",
                    "AdjustDiffValidator_1", "fi-ap-opplugin"), bill.getString("billno")));
            }
        }
    }
}
