/*
 * Lists the invoice service keys. Each constant carries only its string, and that string is what
 * the service factory registers.
 */
package kd.fi.arapcommon.enums;

/**
 * 应付发票服务：ArApServiceAPIFactory 中注册服务所用的键。
 */
public enum ApInvoiceServiceEnum {
    /** 指定发票的校验服务 */
    ASSGININVOICE("assigninvoice"),
    /** 财务应付单指定发票 */
    FINAPASSIGNINVOICE("finapassigninvoice"),
    /** 收票单指定财务应付单 */
    INVOICEASSIGNFINAP("invoiceassignfinap"),
    /** 付款申请单指定发票 */
    APPLYASSIGNINVOICE("applyassigninvoice"),
    /** 财务应付单删除发票行 */
    FINAPDELETEINVROW("finapdeleteinvrow"),
    /** 付款申请单删除发票行 */
    APPLYDELETEINVROW("applydeleteinvrow"),
    /** 换票申请单删除采集的新发票行 */
    REPLACEDELETEINVROW("replacedeleteinvrow"),
    /** 发票与财务应付单勾稽 */
    INVOICEARTICULATEFINAP("invoicearticulatefinap"),
    /** 换票申请单采集发票 */
    REPLACEINVCOLLECT("replaceinvcollect"),
    /** 协同发票勾稽 */
    COORDINATIONINVOICE("coordinationinvoice"),
    /** 发票差异调整 */
    INVOCIEADJUST("invoiceadjust");

    /**
     * Constant names and keys are spelled differently in places, such as ASSGININVOICE with key
     * assigninvoice and INVOCIEADJUST with key invoiceadjust. Code that matches by string must
     * therefore use getValue, not name().
     */
    private final String value;

    ApInvoiceServiceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
