/*
 * Maps the three settlement states to their stored codes. SETTLED is stored as allsettle, not
 * settled.
 */
package kd.fi.arapcommon.enums;

/**
 * 应付单结算状态：单据字段 settlestatus 中保存的编码。
 */
public enum APSettleStatusEnum {
    /** 未结算 */
    UNSETTLE("unsettle"),
    /** 部分结算 */
    PARTSETTLE("partsettle"),
    /** 全部结算 */
    SETTLED("allsettle");

    private final String value;

    APSettleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
