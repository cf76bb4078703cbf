package kd.fi.ap.enums;

/**
 * 发票差异调整方式。
 */
public enum InvoiceAdjustEnum {
    /** 先撤销已调整的差异，再重新调整 */
    ROLLBACKTHENADJUST
}
