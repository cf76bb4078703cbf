/*
 * Each constant's code equals its own name; getValue gives the stored string.
 */
package kd.fi.ap.enums;

/**
 * 付款申请单付款状态：paystatus 中保存的编码。
 */
public enum ApplypaystatusEnum {
    /** 未付款 */
    Unpaid("Unpaid"),
    /** 无需付款 */
    Norequired("Norequired");

    private final String value;

    ApplypaystatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
