/*
 * executeAdjustDiff skips a bill when the org parameter ap_invdiffadjust is off, unless the param
 * says to ignore it. In ROLLBACKTHENADJUST mode it first calls rollback. Then, for each field set,
 * it computes invoice-row sum minus header value and passes that difference to shift on the first
 * detail row. rollback and shift both read the same FIELDS layout.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 发票差异调整：把财务应付单的价税合计、金额、税额调整为其发票分录的合计，差异记在第一行明细的
 * e_pricetaxdiffamt、e_amountdiffamt、e_taxdiffamt 上，并随之调整明细与表头的金额和未开票金额。
 * ROLLBACKTHENADJUST 先撤销各行已调整的差异。只改内存中的单据，由调用方保存。
 */
public class InvoiceAdjustDiffService {
    /**
     * Columns in each set are header field, detail field, detail difference field and invoice-row
     * field. The code indexes them by position 0 to 3, so their order must be kept.
     */
    private static final String[][] FIELDS = {
        {"pricetaxtotal", "e_pricetaxtotal", "e_pricetaxdiffamt", "i_pricetaxtotal"},
        {"amount", "e_amount", "e_amountdiffamt", "i_amount"},
        {"tax", "e_tax", "e_taxdiffamt", "i_tax"}};

    public void executeAdjustDiff(DynamicObject[] finApBills, InvoiceAdjustParam param) {
        for (DynamicObject bill : finApBills) {
            if (!param.isIgnoreSysParam() && !SystemParameterHelper.getAPBooleanParam(bill.getLong("org.id"), "ap_invdiffadjust")) {
                continue;
            }
            DynamicObjectCollection details = bill.getDynamicObjectCollection("detailentry");
            // rollback runs before the empty check, so earlier differences are undone even on a
            // bill that now has no detail or invoice rows.
            if (param.getMode() == InvoiceAdjustEnum.ROLLBACKTHENADJUST) {
                rollback(bill);
            }
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            if (details.isEmpty() || invEntry.isEmpty()) {
                continue;
            }
            for (String[] field : FIELDS) {
                BigDecimal invoiceSum = BigDecimal.ZERO;
                for (DynamicObject row : invEntry) {
                    invoiceSum = invoiceSum.add(row.getBigDecimal(field[3]));
                }
                // Example: invoice rows 60 and 45 against a header price-tax total of 100 give a
                // difference of 5. The first detail row's difference field and amount each rise by
                // 5, the header becomes 105, and uninvoicedamt rises by 5.
                shift(bill, details.get(0), field, invoiceSum.subtract(bill.getBigDecimal(field[0])));
            }
        }
    }

    /**
     * 撤销单据各行已调整的差异。
     */
    public void rollback(DynamicObject bill) {
        for (DynamicObject detail : bill.getDynamicObjectCollection("detailentry")) {
            for (String[] field : FIELDS) {
                // Passing the negated stored difference zeroes the difference field and takes the
                // same amount back off the detail and header values.
                shift(bill, detail, field, detail.getBigDecimal(field[2]).negate());
            }
        }
    }

    /**
     * 把差异 diff 加到明细行与表头上；价税合计的差异同时计入未开票金额。
     */
    private static void shift(DynamicObject bill, DynamicObject detail, String[] field, BigDecimal diff) {
        detail.set(field[2], detail.getBigDecimal(field[2]).add(diff));
        detail.set(field[1], detail.getBigDecimal(field[1]).add(diff));
        bill.set(field[0], bill.getBigDecimal(field[0]).add(diff));
        // Only the price-tax total set changes uninvoicedamt; amount and tax differences leave it
        // alone.
        if ("pricetaxtotal".equals(field[0])) {
            bill.set("uninvoicedamt", bill.getBigDecimal("uninvoicedamt").add(diff));
        }
    }
}
