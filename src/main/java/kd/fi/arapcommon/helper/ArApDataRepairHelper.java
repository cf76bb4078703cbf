/*
 * Two tables pair header fields with entry fields, and sumToHeader sets each header field to the
 * sum of its entry field. For payable bills, the code first fixes row fields, then sums them, then
 * derives the uninvoiced amount.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应收应付单据的数据修复：在保存或提交前，按明细修正单据上的派生金额（只改内存中的单据）。
 */
public class ArApDataRepairHelper {

    /** 付款申请单表头金额 → 对应的明细金额。 */
    private static final String[][] PAY_APPLY_SUM_FIELDS = {
        {"applyamount", "e_applyamount"},
        {"appseleamount", "e_appseleamount"},
        {"approvalamount", "e_approvedamt"},
        {"aprseleamount", "e_approvedseleamt"}};

    /** 财务应付单表头金额 → 对应的明细金额。 */
    private static final String[][] FIN_AP_SUM_FIELDS = {
        {"pricetaxtotal", "e_pricetaxtotal"},
        {"amount", "e_amount"},
        {"tax", "e_tax"},
        {"unsettleamount", "unsettleamt"}};

    /**
     * 付款申请单：表头的申请金额、核准金额及其折结算币金额取明细之和。
     */
    public static void repairPayApplyDatas(DynamicObject[] payApplys) {
        for (DynamicObject payApply : payApplys) {
            sumToHeader(payApply, "entry", PAY_APPLY_SUM_FIELDS);
        }
    }

    /**
     * 财务应付单：未结算的明细行未结算金额为价税合计，各行未锁定金额为价税合计减锁定金额；有明细时表头的
     * 价税合计、金额、税额、未结算金额取明细之和，未开票金额为价税合计减已开票金额。
     */
    public static void repairFinApBillDatas(DynamicObject[] finApBills) {
        for (DynamicObject bill : finApBills) {
            // Bills with no detail rows keep their header amounts instead of being zeroed.
            if (bill.getDynamicObjectCollection("detailentry").isEmpty()) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                BigDecimal total = row.getBigDecimal("e_pricetaxtotal");
                // Only rows with no settled amount get their unsettled amount reset.
                if (row.getBigDecimal("settledamt").signum() == 0) {
                    row.set("unsettleamt", total);
                }
                row.set("unlockamt", total.subtract(row.getBigDecimal("lockedamt")));
            }
            // Must follow the row loop, because unsettleamount sums the unsettleamt values just
            // written.
            sumToHeader(bill, "detailentry", FIN_AP_SUM_FIELDS);
            // Uses the freshly summed total. Rows of 60 and 40 give 100, and invoiced 30 leaves
            // 70.
            bill.set("uninvoicedamt", bill.getBigDecimal("pricetaxtotal").subtract(bill.getBigDecimal("invoicedamt")));
        }
    }

    private static void sumToHeader(DynamicObject bill, String entryKey, String[][] sumFields) {
        for (String[] fields : sumFields) {
            // Each header field is overwritten, so for a payment application with no rows every
            // summed field becomes zero.
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                sum = sum.add(row.getBigDecimal(fields[1]));
            }
            bill.set(fields[0], sum);
        }
    }
}
