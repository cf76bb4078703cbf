/*
 * Plain value holder, with chaining setters, describing one bill in an articulation simulation.
 */
package kd.fi.ap.business.pojo;

import java.math.BigDecimal;

/**
 * 勾稽模拟中的一张单据：来源类型、单据 id、可勾稽金额与单据编号。
 */
public class InvoiceArticulateBillDTO {
    private String billOriginType;
    /**
     * Boxed, so an unset id is null.
     */
    private Long billId;
    /**
     * Defaults to zero rather than null, so an unset amount can still be added to.
     */
    private BigDecimal canArticulateAmt = BigDecimal.ZERO;
    private String billNo;

    public String getBillOriginType() {
        return billOriginType;
    }

    public InvoiceArticulateBillDTO setBillOriginType(String billOriginType) {
        this.billOriginType = billOriginType;
        return this;
    }

    public Long getBillId() {
        return billId;
    }

    public InvoiceArticulateBillDTO setBillId(Long billId) {
        this.billId = billId;
        return this;
    }

    public BigDecimal getCanArticulateAmt() {
        return canArticulateAmt;
    }

    public InvoiceArticulateBillDTO setCanArticulateAmt(BigDecimal canArticulateAmt) {
        this.canArticulateAmt = canArticulateAmt;
        return this;
    }

    public String getBillNo() {
        return billNo;
    }

    public InvoiceArticulateBillDTO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }
}
