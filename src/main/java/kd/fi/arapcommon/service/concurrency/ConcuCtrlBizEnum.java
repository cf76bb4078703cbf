/*
 * Names businesses that take concurrency control, each constant carrying a string value read
 * through getValue.
 */
package kd.fi.arapcommon.service.concurrency;

/**
 * 并发控制的业务。
 */
public enum ConcuCtrlBizEnum {
    /** 冲销 */
    WRITEOFF("writeoff");

    private final String value;

    ConcuCtrlBizEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
