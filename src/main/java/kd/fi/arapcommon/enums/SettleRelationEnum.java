/*
 * Carries one settlement relation, payable against its write-off, with the code stored on records.
 */
package kd.fi.arapcommon.enums;

/**
 * 结算关系：SettleServiceFactory 按它给出结算服务，也记在结算记录的 settlerelation 上。
 */
public enum SettleRelationEnum {
    /** 应付单与其冲销单结算 */
    APWRITEOFF("apwriteoff");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
