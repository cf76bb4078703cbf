/*
 * Rejects detail rows flagged as agricultural products whose deductible rate lies outside the
 * range (0, 100]. Each such row is reported by its 1-based index.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 农产品抵扣校验：农产品明细行（e_farmproducts）的扣除率（deductiblerate）须大于 0 且不超过 100。
 */
public class FarmTaxValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("detailentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                BigDecimal rate = row.getBigDecimal("deductiblerate");
                // Rows without e_farmproducts are never checked. For a flagged row, a rate of 0 or
                // 100.5 fails, while 9 and 100 pass.
                if (row.getBoolean("e_farmproducts") && (rate.signum() <= 0 || rate.compareTo(BigDecimal.valueOf(100)) > 0)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：农产品的扣除率须大于0且不超过100。",
                        "FarmTaxValidator_0", "fi-arapcommon"), i + 1));
                }
            }
        }
    }
}
