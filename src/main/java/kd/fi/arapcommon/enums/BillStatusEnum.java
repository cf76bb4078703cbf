/*
 * Holds only the saved-draft status and its stored code A.
 */
package kd.fi.arapcommon.enums;

/**
 * 单据状态：单据字段 billstatus 中保存的编码。
 */
public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
