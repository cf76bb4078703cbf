/*
 * Calls PaymentSecurityToleranceValidatorService.getQtyTolearnceResult on CoreBillInfo values
 * built in memory, with only a tolerance type and scheme in the store. It checks which keys land
 * in the "qty" and "amt" lists.
 */
package kd.fi.ap.validator.validatorService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.fi.arapcommon.vo.CoreBillInfo;

class PaymentSecurityToleranceValidatorServiceTest {

    /**
     * Every info shares the same core: order type, org 1, quantity upper limit 10 and amount 1000.
     * Only the summed quantity, summed amount and overpay flag vary.
     */
    private static CoreBillInfo info(int qty, int amt, boolean allowOverPay) {
        CoreBillInfo info = new CoreBillInfo();
        info.setCoreBillType("pm_purorderbill");
        info.setOrgId(1L);
        info.setCoreBaseQtyUp(BigDecimal.TEN);
        info.setCoreBillAmt(new BigDecimal(1000));
        info.setSumBaseQty(new BigDecimal(qty));
        info.setSumAmt(new BigDecimal(amt));
        info.setAllowOverPay(allowOverPay);
        return info;
    }

    /**
     * Amounts have a 5 % scheme, quantities none: a quantity without a scheme row fails only above the core
     * quantity, and core rows allowing overpayment are left out of the amount check.
     */
    @Test
    void listsTheCoreRowsOutsideTolerance() {
        Store.reset();
        // One enabled tolerance type compares e_pricetaxtotal with the order's totalallamount. Its
        // scheme sub-entry has upperlimit 5 with isratio true, that is 5 %. No type is loaded for
        // quantity.
        Store.load("{ \"ap_tolerancetype\": [ { \"id\": 1, \"controller\": \"ap_busbill\", \"contraster\": \"pm_purorderbill\","
            + " \"controlitem\": \"e_pricetaxtotal\", \"contrastitem\": \"totalallamount\", \"enable\": true } ],"
            + " \"ap_tolerancescheme\": [ { \"id\": 1, \"controller\": \"ap_busbill\", \"contraster\": \"pm_purorderbill\", \"enable\": true,"
            + " \"entry\": [ { \"id\": 11, \"e_tolerancetypeid\": { \"id\": 1 }, \"subentry\": [ { \"id\": 111, \"upperlimit\": 5, \"isratio\": true } ] } ] } ] }");
        Map<String, CoreBillInfo> infos = new HashMap<>();
        // row1 quantity 12 > 10 fails, and its amount 1030 ≤ 1000 × 1.05 = 1050 passes. row2
        // quantity 8 passes, and 1100 > 1050 fails. overpay has quantity 10, and its 2000 is left
        // out of the amount check.
        infos.put("row1", info(12, 1030, false));
        infos.put("row2", info(8, 1100, false));
        infos.put("overpay", info(10, 2000, true));

        Map<String, List<String>> result = PaymentSecurityToleranceValidatorService.getQtyTolearnceResult(infos, true, true, "ap_busbill");
        // Each list holds one key, so overpay appears in neither.
        assertEquals(Collections.singletonList("row1"), result.get("qty"));
        assertEquals(Collections.singletonList("row2"), result.get("amt"));
    }
}
