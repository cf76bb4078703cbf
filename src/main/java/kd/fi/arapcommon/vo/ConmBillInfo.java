/*
 * Mutable holder for one purchase contract's control figures, with no logic of its own: the caller
 * fills it through setters and later reads the same values back through getters.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * 采购合同的控制信息：合同价税合计、付款申请累计与由合同下推的采购订单；金额初始为 0。
 */
public class ConmBillInfo {
    private Long conmBillId;
    private Long orgId;
    private Long supplierId;
    private Long currencyId;
    private boolean allowOverPay;
    /**
     * Both amounts read as zero rather than null until a setter runs, and the setters store
     * whatever they are given, including null.
     */
    private BigDecimal conmBillAmt = BigDecimal.ZERO;
    private BigDecimal conmBillSumAmt = BigDecimal.ZERO;
    /**
     * Final and built here with no setter, so order ids are added through the live set the getter
     * returns rather than a copy; a duplicate id is kept once.
     */
    private final Set<Long> orderBillIds = new HashSet<>();

    public void setConmBillId(Long conmBillId) {
        this.conmBillId = conmBillId;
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

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public boolean isAllowOverPay() {
        return allowOverPay;
    }

    public void setAllowOverPay(boolean allowOverPay) {
        this.allowOverPay = allowOverPay;
    }

    public BigDecimal getConmBillAmt() {
        return conmBillAmt;
    }

    public void setConmBillAmt(BigDecimal conmBillAmt) {
        this.conmBillAmt = conmBillAmt;
    }

    public BigDecimal getConmBillSumAmt() {
        return conmBillSumAmt;
    }

    public void setConmBillSumAmt(BigDecimal conmBillSumAmt) {
        this.conmBillSumAmt = conmBillSumAmt;
    }

    public Set<Long> getOrderBillIds() {
        return orderBillIds;
    }
}
