/*
 * Loads the given finance payable bills with their invoice entries. It throws on the first bill
 * whose invoiced, uninvoiced and total amounts do not add up, or whose entry used amounts do not
 * match the invoiced amount.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.exception.AmountCheckExecption;

/**
 * 财务应付单开票金额字段的一致性检查。
 */
public class FinApBillCheckHelper {

    /**
     * 已开票与未开票金额之和须等于价税合计，发票分录已用金额之和须等于已开票金额。
     */
    public static void checkInvoiceAmountField(Set<Long> finApBillIds) throws AmountCheckExecption {
        for (DynamicObject bill : BusinessDataServiceHelper.load("ap_finapbill", "billno,pricetaxtotal,invoicedamt,uninvoicedamt,inventry",
            new QFilter[] {new QFilter("id", "in", finApBillIds)})) {
            BigDecimal invoiced = bill.getBigDecimal("invoicedamt");
            // compareTo ignores scale, so 100.0 and 100.00 count as equal. For example, invoiced
            // 60 plus uninvoiced 40 passes against a total of 100.
            if (invoiced.add(bill.getBigDecimal("uninvoicedamt")).compareTo(bill.getBigDecimal("pricetaxtotal")) != 0) {
                throw new AmountCheckExecption(String.format(ResManager.loadKDString("财务应付单%s的已开票金额与未开票金额之和不等于价税合计。",
                    "FinApBillCheckHelper_0", "fi-arapcommon"), bill.getString("billno")));
            }
            // With no invoice entries the sum stays zero, so the bill passes only when its
            // invoiced amount is also zero. Rows of 30 and 30 pass against invoiced 60.
            BigDecimal used = BigDecimal.ZERO;
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            for (DynamicObject row : invEntry) {
                used = used.add(row.getBigDecimal("i_usedamt"));
            }
            if (used.compareTo(invoiced) != 0) {
                throw new AmountCheckExecption(String.format(ResManager.loadKDString("财务应付单%s的发票明细已用金额之和不等于已开票金额。",
                    "FinApBillCheckHelper_1", "fi-arapcommon"), bill.getString("billno")));
            }
        }
    }
}
