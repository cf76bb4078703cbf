/*
 * Chaining value holder for one side of an articulation, collected in AssignInvoiceParam's
 * invoiceBillParams and asstBillParams lists.
 */
package kd.fi.ap.business.pojo;

import java.math.BigDecimal;

/**
 * 勾稽的一方单据：单据 id、可勾稽金额、配对键与勾稽顺序。
 */
public class InvoiceArticulateBillParam {
    /**
     * Boxed and null until set, unlike accurateArticulateId, which defaults to 0.
     */
    private Long billId;
    private long accurateArticulateId;
    /**
     * Zero by default; null only if a caller sets it.
     */
    private BigDecimal canArticulateAmt = BigDecimal.ZERO;
    /**
     * Defaults to 0 when never set.
     */
    private int articulateOrder;

    public Long getBillId() {
        return billId;
    }

    public InvoiceArticulateBillParam setBillId(Long billId) {
        this.billId = billId;
        return this;
    }

    public long getAccurateArticulateId() {
        return accurateArticulateId;
    }

    public InvoiceArticulateBillParam setAccurateArticulateId(long accurateArticulateId) {
        this.accurateArticulateId = accurateArticulateId;
        return this;
    }

    public BigDecimal getCanArticulateAmt() {
        return canArticulateAmt;
    }

    public InvoiceArticulateBillParam setCanArticulateAmt(BigDecimal canArticulateAmt) {
        this.canArticulateAmt = canArticulateAmt;
        return this;
    }

    public int getArticulateOrder() {
        return articulateOrder;
    }

    public InvoiceArticulateBillParam setArticulateOrder(int articulateOrder) {
        this.articulateOrder = articulateOrder;
        return this;
    }

    @Override
    public String toString() {
        // Lists all four fields for logging; the default amount prints as 0.
        return "InvoiceArticulateBillParam{billId=" + billId + ", accurateArticulateId=" + accurateArticulateId
            + ", canArticulateAmt=" + canArticulateAmt + ", articulateOrder=" + articulateOrder + "}";
    }
}
