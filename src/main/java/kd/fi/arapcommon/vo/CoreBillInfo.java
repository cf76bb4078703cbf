/*
 * Mutable holder for the control figures of one core bill or one of its rows, filled through
 * setters and read back through getters, with no logic of its own. Besides identity fields (bill,
 * row, row sequence, type), it keeps the parties, the currency and two flags. It also holds the
 * core bill's own amount and quantity next to running sums that downstream bills have built up
 * against it, plus contract-level amounts and the precisions for amounts and quantities.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

/**
 * 核心单据（采购订单、采购合同、委外订单等）或其明细行的控制信息：核心单据的金额、数量与下游单据的累计；金额与数量初始为 0。
 */
public class CoreBillInfo {
    /**
     * The ids are boxed Longs and stay null when unset, unlike the int sequence and precisions
     * below.
     */
    private Long coreBillId;
    private Long coreBillEntryId;
    /**
     * A primitive int, so an unset row sequence reads as 0, not null.
     */
    private int coreBillEntrySeq;
    private String coreBillType;
    private Long billId;
    private Long orgId;
    private Long supplierId;
    private Long materialId;
    private Long currencyId;
    private String conmBillNo;
    /**
     * Both flags read as false when never set.
     */
    private boolean allowOverPay;
    private boolean diffCurrency;
    /**
     * Precisions are ints that default to 0, and nothing in this class rounds with them; they only
     * carry the scale alongside the figures.
     */
    private int amtPrecision;
    private int qtyPrecision;
    /**
     * Every BigDecimal figure starts at zero, so a sum that nothing ever adds to still reads as
     * zero; a setter given null replaces that default.
     */
    private BigDecimal coreBillAmt = BigDecimal.ZERO;
    private BigDecimal coreBaseQtyUp = BigDecimal.ZERO;
    private BigDecimal preparePayAmt = BigDecimal.ZERO;
    private BigDecimal sumAmt = BigDecimal.ZERO;
    private BigDecimal sumPrePayAmt = BigDecimal.ZERO;
    private BigDecimal sumBaseQty = BigDecimal.ZERO;
    /**
     * Contract amounts are kept on this record as well, separately from the per-contract
     * ConmBillInfo holder.
     */
    private BigDecimal conmBillAmt = BigDecimal.ZERO;
    private BigDecimal conmSumAmt = BigDecimal.ZERO;

    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }

    public int getCoreBillEntrySeq() {
        return coreBillEntrySeq;
    }

    public void setCoreBillEntrySeq(int coreBillEntrySeq) {
        this.coreBillEntrySeq = coreBillEntrySeq;
    }

    public String getCoreBillType() {
        return coreBillType;
    }

    public void setCoreBillType(String coreBillType) {
        this.coreBillType = coreBillType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getConmBillNo() {
        return conmBillNo;
    }

    public void setConmBillNo(String conmBillNo) {
        this.conmBillNo = conmBillNo;
    }

    public boolean isAllowOverPay() {
        return allowOverPay;
    }

    public void setAllowOverPay(boolean allowOverPay) {
        this.allowOverPay = allowOverPay;
    }

    public boolean isDiffCurrency() {
        return diffCurrency;
    }

    public void setDiffCurrency(boolean diffCurrency) {
        this.diffCurrency = diffCurrency;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public int getQtyPrecision() {
        return qtyPrecision;
    }

    public void setQtyPrecision(int qtyPrecision) {
        this.qtyPrecision = qtyPrecision;
    }

    public BigDecimal getCoreBillAmt() {
        return coreBillAmt;
    }

    public void setCoreBillAmt(BigDecimal coreBillAmt) {
        this.coreBillAmt = coreBillAmt;
    }

    public BigDecimal getCoreBaseQtyUp() {
        return coreBaseQtyUp;
    }

    public void setCoreBaseQtyUp(BigDecimal coreBaseQtyUp) {
        this.coreBaseQtyUp = coreBaseQtyUp;
    }

    public BigDecimal getPreparePayAmt() {
        return preparePayAmt;
    }

    public void setPreparePayAmt(BigDecimal preparePayAmt) {
        this.preparePayAmt = preparePayAmt;
    }

    public BigDecimal getSumAmt() {
        return sumAmt;
    }

    /**
     * There is no add method, so to grow a running sum a caller reads it, adds, and sets the
     * result back; two holders updated this way do not share the value.
     */
    public void setSumAmt(BigDecimal sumAmt) {
        this.sumAmt = sumAmt;
    }

    public BigDecimal getSumPrePayAmt() {
        return sumPrePayAmt;
    }

    public void setSumPrePayAmt(BigDecimal sumPrePayAmt) {
        this.sumPrePayAmt = sumPrePayAmt;
    }

    public BigDecimal getSumBaseQty() {
        return sumBaseQty;
    }

    public void setSumBaseQty(BigDecimal sumBaseQty) {
        this.sumBaseQty = sumBaseQty;
    }

    public BigDecimal getConmBillAmt() {
        return conmBillAmt;
    }

    public void setConmBillAmt(BigDecimal conmBillAmt) {
        this.conmBillAmt = conmBillAmt;
    }

    public BigDecimal getConmSumAmt() {
        return conmSumAmt;
    }

    public void setConmSumAmt(BigDecimal conmSumAmt) {
        this.conmSumAmt = conmSumAmt;
    }
}
