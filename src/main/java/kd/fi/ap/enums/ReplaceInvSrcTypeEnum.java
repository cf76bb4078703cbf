/*
 * Single constant whose code "1" getValue returns for writing and comparing n_srctype.
 */
package kd.fi.ap.enums;

/**
 * 替换发票新发票来源类型：ap_replaceinvapply 新发票分录 n_srctype 中保存的编码。
 */
public enum ReplaceInvSrcTypeEnum {
    /** 从发票云采集 */
    INVOICECOLLECT("1");

    private final String value;

    ReplaceInvSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
