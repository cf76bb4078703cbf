/*
 * Maps bill source types to the string codes stored on bills. The codes are not consecutive, so
 * compare by getValue rather than by ordinal.
 */
package kd.fi.arapcommon.enums;

/**
 * 单据来源类型：单据字段 billsrctype 中保存的编码。
 */
public enum BillSrcTypeEnum {
    /** 引入 */
    IMPORT("1"),
    /** 由上游单据自动生成 */
    AUTO("2"),
    /** 总账引入 */
    GLIMPT("3"),
    /** 协同调整（调汇）生成 */
    COORDINATEADJUST("6");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
