/*
 * Checks each RPA settlement scheme before it runs, reporting an empty orgentry, an empty
 * ruleentry, and every rule missing mainbill or asstbill. The checks do not stop at the first
 * failure, so one scheme can collect several messages.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StringUtils;

/**
 * RPA 结算方案执行校验：方案须有结算组织与结算规则，每条规则须指定主方与辅方单据。
 */
public class RPASchemeSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject scheme = data.getDataEntity();
            // These two checks are independent, so a scheme lacking both gets both messages.
            if (scheme.getDynamicObjectCollection("orgentry").isEmpty()) {
                addErrorMessage(data, ResManager.loadKDString("结算方案没有结算组织，不能执行。", "RPASchemeSettleValidator_0", "fi-ap-opplugin"));
            }
            if (scheme.getDynamicObjectCollection("ruleentry").isEmpty()) {
                addErrorMessage(data, ResManager.loadKDString("结算方案没有结算规则，不能执行。", "RPASchemeSettleValidator_1", "fi-ap-opplugin"));
            }
            // Each incomplete rule is reported by its seq; an empty ruleentry adds nothing here.
            for (DynamicObject rule : scheme.getDynamicObjectCollection("ruleentry")) {
                if (StringUtils.isEmpty(rule.getString("mainbill")) || StringUtils.isEmpty(rule.getString("asstbill"))) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("结算规则第%s行未指定主方或辅方单据。", "RPASchemeSettleValidator_2",
                        "fi-ap-opplugin"), rule.getInt("seq")));
                }
            }
        }
    }
}
