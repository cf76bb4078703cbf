/*
 * Checks every detail row of every bill. price and pricetax must not be negative, and when both
 * are non-zero, pricetax must match price grossed up by taxrate to within 0.01. Messages name the
 * 1-based row index.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 单价校验：明细行的单价（price）与含税单价（pricetax）不能为负，两者都有时含税单价须等于单价 ×（1 + 税率%），
 * 允许 0.01 的舍入差。
 */
public class BillPriceValidator extends AbstractValidator {
    /**
     * The largest gap allowed between the computed and the entered tax-inclusive price.
     */
    private static final BigDecimal ROUNDING = new BigDecimal("0.01");

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("detailentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                BigDecimal price = row.getBigDecimal("price");
                BigDecimal priceTax = row.getBigDecimal("pricetax");
                // A negative value reports one error and skips the consistency check for that row.
                if (price.signum() < 0 || priceTax.signum() < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：单价与含税单价不能为负数。",
                        "BillPriceValidator_0", "fi-arapcommon"), i + 1));
                } else if (price.signum() != 0 && priceTax.signum() != 0) {
                    // The tax rate is a percentage scaled to 6 places. Price 100 and taxrate 13
                    // give 100 × 1.130000 = 113. A pricetax of 113.02 then fails, because the gap
                    // of 0.02 exceeds 0.01, while 113.01 passes.
                    BigDecimal expected = price.multiply(BigDecimal.ONE.add(row.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP)));
                    if (expected.subtract(priceTax).abs().compareTo(ROUNDING) > 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：含税单价与单价、税率不符。",
                            "BillPriceValidator_1", "fi-arapcommon"), i + 1));
                    }
                }
            }
        }
    }
}
