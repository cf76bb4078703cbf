/*
 * Calls static checks of BillToleranceValidator directly on arrays of bills loaded from Store,
 * using the billtolerance.json or busexcess.json fixture. A check returns normally when every bill
 * is within bounds and throws KDBizException otherwise. The message names the bill number and the
 * detail row. Most tests first call a check on a passing set, then on a set or bill that fails.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.fi.ap.opplugin.OperationTestSupport;

class BillToleranceValidatorTest {

    /**
     * Loads each id of one entity from Store, keeping the order of the ids.
     */
    private static DynamicObject[] bills(String entity, long... ids) {
        DynamicObject[] bills = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            bills[i] = Store.get(entity, ids[i]);
        }
        return bills;
    }

    /** 1000 at 13 % gives 130; the tax tolerance is 1. */
    @Test
    void taxMayDifferFromTheComputedTaxWithinTolerance() {
        OperationTestSupport.load("billtolerance.json");
        // Bill 2201 alone passes, so adding 2202 in the next call is what makes the check throw.
        // The message names AP-T2, row 1.
        BillToleranceValidator.finApTaxValidator(bills("ap_finapbill", 2201));

        KDBizException e = assertThrows(KDBizException.class, () -> BillToleranceValidator.finApTaxValidator(bills("ap_finapbill", 2201, 2202)));
        assertEquals("单据编号AP-T2：明细第1行，税额与系统自动计算的税额差异超过容差范围，请关注是否存在税务风险。", e.getMessage());
    }

    /** Order price 100: business bills have a tolerance of 2, payables none, so they must match. */
    @Test
    void priceMustMatchTheCoreRowOrStayWithinItsTolerance() {
        OperationTestSupport.load("billtolerance.json");
        // The business bill 1101 and the payable 2201 both match their order price.
        BillToleranceValidator.coreBillPriceValidator(bills("ap_busbill", 1101));
        BillToleranceValidator.coreBillPriceValidator(bills("ap_finapbill", 2201));

        KDBizException bus = assertThrows(KDBizException.class, () -> BillToleranceValidator.coreBillPriceValidator(bills("ap_busbill", 1102)));
        // The business-bill message reports a difference beyond tolerance and carries the entity
        // name ap_busbill. The payable message is a plain mismatch, since payables get no margin.
        assertEquals("单据编号BB-P2：明细第1行，按采购订单查询的单价与ap_busbill单价的差异超过容差范围，请检查。", bus.getMessage());
        KDBizException fin = assertThrows(KDBizException.class, () -> BillToleranceValidator.coreBillPriceValidator(bills("ap_finapbill", 2202)));
        assertEquals("单据编号AP-T2：明细第1行，单价与采购订单对应分录单价不一致，请检查。", fin.getMessage());
    }

    @Test
    void payablesMayNotExceedTheirBusinessBillRow() {
        OperationTestSupport.load("busexcess.json");
        // Bill 2102 stays within BB-1's row 1. Bill 2103 pushes both the cumulative base quantity
        // and the price-tax total past it. With a 1000 row and 5% amount tolerance the limit is
        // 1050, and 600 + 430 + 300 = 1330.
        BillToleranceValidator.busQtyAndAmtValidator(bills("ap_finapbill", 2102));

        KDBizException e = assertThrows(KDBizException.class, () -> BillToleranceValidator.busQtyAndAmtValidator(bills("ap_finapbill", 2103)));
        assertEquals("单据编号AP-3：明细第1行，累计基本数量、价税合计超出上游暂估应付单BB-1第1行的容差范围，请修改单据或修改容差方案后重试。", e.getMessage());
    }

    /** Invoices have no tolerance scheme against business bills, so 1030 over 1000 is too much. */
    @Test
    void invoicesMayNotExceedTheirBusinessBillRow() {
        OperationTestSupport.load("busexcess.json");
        // busAmtValidator checks only the cumulative price-tax total, as its message shows, not
        // the quantity.
        KDBizException e = assertThrows(KDBizException.class, () -> BillToleranceValidator.busAmtValidator(bills("ap_invoice", 3003)));
        assertEquals("单据编号INV-3：明细第1行，累计价税合计超出上游暂估应付单BB-1第1行的容差范围，请修改单据或修改容差方案后重试。", e.getMessage());
    }
}
