/*
 * For each receipt invoice, sums the used amounts on every finance payable bill invoice row that
 * points to it. It then checks each invoice's total against that sum plus its unrelated amount and
 * throws on the first mismatch.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.exception.AmountCheckExecption;

/**
 * 收票单关联金额字段的一致性检查。
 */
public class InvoiceBillCheckHelper {

    /**
     * 财务应付单占用的金额加上未关联金额须等于价税合计。
     */
    public static void checkRelateAmountField(Set<Long> invoiceIds) throws AmountCheckExecption {
        Map<Long, BigDecimal> related = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ap_finapbill", "inventry.invid,inventry.i_usedamt",
            new QFilter[] {new QFilter("inventry.invid", "in", invoiceIds)})) {
            // merge adds up the rows that point to the same invoice, across rows and across bills.
            related.merge(row.getLong("inventry.invid"), row.getBigDecimal("inventry.i_usedamt"), BigDecimal::add);
        }
        for (DynamicObject invoice : QueryServiceHelper.query("ap_invoice", "id,billno,pricetaxtotal,unrelatedamt",
            new QFilter[] {new QFilter("id", "in", invoiceIds)})) {
            // An invoice that no row refers to counts as zero related. For example, a total of 100
            // with rows of 30 and 50 needs an unrelated amount of 20.
            BigDecimal relatedAmt = related.getOrDefault(invoice.getLong("id"), BigDecimal.ZERO);
            if (relatedAmt.add(invoice.getBigDecimal("unrelatedamt")).compareTo(invoice.getBigDecimal("pricetaxtotal")) != 0) {
                throw new AmountCheckExecption(String.format(ResManager.loadKDString("收票单%s的已关联金额与未关联金额之和不等于价税合计。",
                    "InvoiceBillCheckHelper_0", "fi-arapcommon"), invoice.getString("billno")));
            }
        }
    }
}
