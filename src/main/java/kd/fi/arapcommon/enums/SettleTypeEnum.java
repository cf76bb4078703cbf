/*
 * Carries the one settlement type shown, automatic, with the code stored on settlement records.
 */
package kd.fi.arapcommon.enums;

/**
 * 结算方式：结算记录 settletype 中保存的编码。
 */
public enum SettleTypeEnum {
    /** 自动结算 */
    AUTO("auto");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
