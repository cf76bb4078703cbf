/*
 * Rejects bills with an empty bill number when ArApHelper.isExistNumberRule reports no number rule
 * for ap_finapbill, the bill id and the org id.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 财务应付单编码校验：没有单据编号的单据须有适用的编码规则。
 */
public class FinApBillCodeRuleValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Bills that already have a number skip the rule lookup.
            if (StringUtils.isEmpty(bill.getString("billno"))
                && !ArApHelper.isExistNumberRule("ap_finapbill", bill.getLong("id"), String.valueOf(bill.getLong("org.id")))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("财务应付未按要求填写“单据编号”且未找到满足条件的编码规则，请检查。",
                    "FinApBillCodeRuleValidator_0", "fi-ap-opplugin"));
            }
        }
    }
}
