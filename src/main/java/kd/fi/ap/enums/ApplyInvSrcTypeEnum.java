/*
 * Each constant carries the string code written to the row; getValue returns it for comparison and
 * storage.
 */
package kd.fi.ap.enums;

/**
 * 付款申请单发票分录的行来源：inventry.i_srctype 中保存的编码。
 */
public enum ApplyInvSrcTypeEnum {
    /** 发票采集 */
    INVOICECOLLECT("1"),
    /** 手工指定发票 */
    ASSIGNINVOICE("2");

    private final String value;

    ApplyInvSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
