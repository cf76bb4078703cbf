/*
 * Mutable bean for one invoice from the invoice cloud. It carries identifiers, a status and three
 * amounts, each read and written through plain accessors, plus extra read-only getters that return
 * the same fields under other names.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.math.BigDecimal;

/**
 * 发票云中的一张发票。
 */
public class InvoiceVO {
    private String serialNo;
    private String invoiceNo;
    private String invoiceCode;
    private String invoiceStatus;
    /**
     * Amounts stay null until set, and no getter supplies a default.
     */
    private BigDecimal totalAmount;
    private BigDecimal invoiceAmount;
    private BigDecimal taxAmount;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * Returns the same field as getInvoiceAmount and has no matching setter.
     */
    public BigDecimal getInvoiceMoney() {
        return invoiceAmount;
    }

    /**
     * Another read alias of invoiceAmount, so setInvoiceAmount changes what all three of these
     * getters return.
     */
    public BigDecimal getAmount() {
        return invoiceAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * Reads taxAmount, the same field as getTaxAmount, and has no setter of its own.
     */
    public BigDecimal getTotalTaxAmount() {
        return taxAmount;
    }
}
