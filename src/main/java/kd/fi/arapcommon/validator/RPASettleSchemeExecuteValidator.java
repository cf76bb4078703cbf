/*
 * Refuses to run a settlement scheme while any organisation in its orgentry rows has not finished
 * initialization. isAr chooses whether the receivable or the payable init entity is checked.
 */
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.InitHelper;

/**
 * 结算方案执行校验：方案的每个结算组织须已结束应收（isAr）或应付初始化。
 */
public class RPASettleSchemeExecuteValidator extends AbstractValidator {
    private final boolean isAr;

    public RPASettleSchemeExecuteValidator(boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        // ar_init is used when isAr is true and ap_init otherwise; it is passed to InitHelper
        // along with each organisation id.
        String initEntity = isAr ? "ar_init" : "ap_init";
        for (ExtendedDataEntity data : getDataEntities()) {
            for (DynamicObject orgRow : data.getDataEntity().getDynamicObjectCollection("orgentry")) {
                // Rows with no organisation are skipped. Each unfinished organisation adds a
                // message with its localized name, so the same organisation in two rows is
                // reported twice.
                DynamicObject org = orgRow.getDynamicObject("org");
                if (org != null && !new InitHelper(org.getLong("id"), initEntity).isFinishInit()) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("组织“%s”未结束初始化，不能执行结算方案。",
                        "RPASettleSchemeExecuteValidator_0", "fi-arapcommon"), org.getLocaleString("name").getLocaleValue()));
                }
            }
        }
    }
}
