/*
 * Sets the current deductible amount on every detail row of each bill, overwriting any earlier
 * value.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 农产品进项税的计算抵扣金额。
 */
public class ApFarmTaxAmtHelper {

    /**
     * 农产品明细行（e_farmproducts）的本期计算抵扣金额（curdeductibleamt）= 价税合计 × 扣除率（deductiblerate，%），
     * 其他行为 0。
     */
    public static void setFinDecuAmt(DynamicObject[] finApBills) {
        for (DynamicObject bill : finApBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                // Rounded to two places, half up. For example, a total of 1000.05 at rate 9 gives
                // 9000.45 / 100 = 90.0045, which is stored as 90.00.
                BigDecimal deductible = row.getBoolean("e_farmproducts")
                    ? row.getBigDecimal("e_pricetaxtotal").multiply(row.getBigDecimal("deductiblerate")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                    : BigDecimal.ZERO;
                row.set("curdeductibleamt", deductible);
            }
        }
    }
}
