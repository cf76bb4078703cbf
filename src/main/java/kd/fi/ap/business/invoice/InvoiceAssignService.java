/*
 * Holds the checks run before invoices are assigned, plus the filter for invoices an apply bill
 * may pick. Each validator walks its bills in order and returns the localized message for the
 * first failing check on the first failing bill. It returns null when every bill passes, including
 * for an empty array. constructQFilterByApply only builds a query filter and does not load
 * anything.
 */
package kd.fi.ap.business.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 指定发票前的校验：财务应付单、收票单与付款申请单能否参与指定，以及付款申请单可指定的收票单范围。
 */
public class InvoiceAssignService {

    /**
     * 财务应付单不能指定发票的原因；可以指定时返回 null。
     */
    public String validateFin(DynamicObject[] finApBills) {
        // Checks run in the order shown: status A, then created from ap_invoice, then zero
        // uninvoiced amount.
        for (DynamicObject bill : finApBills) {
            String billNo = bill.getString("billno");
            if ("A".equals(bill.getString("billstatus"))) {
                return String.format(ResManager.loadKDString("财务应付单%s为暂存状态，不允许指定发票。", "InvoiceAssignService_0", "fi-ap-business"), billNo);
            }
            if ("ap_invoice".equals(bill.getString("sourcebilltype"))) {
                return String.format(ResManager.loadKDString("财务应付单%s由收票单生成，不允许指定发票。", "InvoiceAssignService_1", "fi-ap-business"), billNo);
            }
            // Only exactly zero is rejected; negative uninvoiced amounts pass.
            if (bill.getBigDecimal("uninvoicedamt").signum() == 0) {
                return String.format(ResManager.loadKDString("财务应付单%s已全部开票，不允许指定发票。", "InvoiceAssignService_2", "fi-ap-business"), billNo);
            }
        }
        return null;
    }

    /**
     * 收票单不能被指定的原因；可以指定时返回 null。
     */
    public String validateInvoice(DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            String billNo = invoice.getString("billno");
            // Any status other than C is rejected.
            if (!"C".equals(invoice.getString("billstatus"))) {
                return String.format(ResManager.loadKDString("收票单%s未审核，不允许指定。", "InvoiceAssignService_3", "fi-ap-business"), billNo);
            }
            String invoiceStatus = invoice.getString("invoicestatus");
            // A null or empty invoice status passes; a non-empty status other than "0" is
            // rejected.
            if (StringUtils.isNotEmpty(invoiceStatus) && !"0".equals(invoiceStatus)) {
                return String.format(ResManager.loadKDString("收票单%s的发票状态异常，不允许指定。", "InvoiceAssignService_4", "fi-ap-business"), billNo);
            }
            // Only a zero unrelated amount is rejected, so negative amounts can still be assigned.
            if (invoice.getBigDecimal("unrelatedamt").signum() == 0) {
                return String.format(ResManager.loadKDString("收票单%s已全部关联，不允许指定。", "InvoiceAssignService_5", "fi-ap-business"), billNo);
            }
        }
        return null;
    }

    /**
     * 付款申请单不能指定发票的原因；可以指定时返回 null。
     */
    public String validateApply(DynamicObject applyBill) {
        String status = applyBill.getString("billstatus");
        // Only statuses A and B pass; the prepay flag is checked only after this passes.
        if (!"A".equals(status) && !"B".equals(status)) {
            return ResManager.loadKDString("只有暂存、已提交的付款申请单才能指定发票。", "InvoiceAssignService_6", "fi-ap-business");
        }
        if (!applyBill.getBoolean("isprepayinvoice")) {
            return ResManager.loadKDString("付款申请单未开启到票预付，不能指定发票。", "InvoiceAssignService_7", "fi-ap-business");
        }
        return null;
    }

    /**
     * 付款申请单可指定的收票单：未入账、未参与发票匹配、未与财务应付单关联、未审核。
     */
    public QFilter constructQFilterByApply(DynamicObject applyBill) {
        QFilter filter = new QFilter("isvoucher", "=", Boolean.FALSE);
        // All four conditions are ANDed onto one filter, which is returned as built.
        filter.and("ismatched", "=", Boolean.FALSE).and("isreffin", "=", Boolean.FALSE).and("billstatus", "!=", "C");
        return filter;
    }
}
