/*
 * Maps stored row-source codes to constants and, through getName, to localised display names
 * loaded from the fi-ap-common resources.
 */
package kd.fi.ap.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 财务应付单发票分录的行来源：inventry.i_srctype 中保存的编码。
 */
public enum InvoiceSrcTypeEnum {
    /** 发票下推生成应付 */
    BYINVOICE("1"),
    /** 应付指定发票 */
    ASSIGNINVOICE("2"),
    /** 发票指定应付 */
    ASSIGNFINAPBILL("3"),
    /** 发票采集 */
    INVOICECOLLECT("4"),
    /** 供应商协同 */
    SUPPLIERCOORDINATE("5"),
    /** 发票匹配 */
    INVOICEMATCH("6");

    /**
     * Codes run "1" to "6" in declaration order.
     */
    private final String value;

    InvoiceSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 行来源编码的名称；未知编码返回 null。
     */
    public static String getName(String value) {
        // Calling equals on the constant's code lets a null argument fall through every branch;
        // e.g. "4" returns the INVOICECOLLECT name, while "7" or null returns null.
        if (BYINVOICE.value.equals(value)) {
            return ResManager.loadKDString("发票下推", "InvoiceSrcTypeEnum_0", "fi-ap-common");
        } else if (ASSIGNINVOICE.value.equals(value)) {
            return ResManager.loadKDString("应付指定发票", "InvoiceSrcTypeEnum_1", "fi-ap-common");
        } else if (ASSIGNFINAPBILL.value.equals(value)) {
            return ResManager.loadKDString("发票指定应付", "InvoiceSrcTypeEnum_2", "fi-ap-common");
        } else if (INVOICECOLLECT.value.equals(value)) {
            return ResManager.loadKDString("发票采集", "InvoiceSrcTypeEnum_3", "fi-ap-common");
        } else if (SUPPLIERCOORDINATE.value.equals(value)) {
            return ResManager.loadKDString("供应商协同", "InvoiceSrcTypeEnum_4", "fi-ap-common");
        } else if (INVOICEMATCH.value.equals(value)) {
            return ResManager.loadKDString("发票匹配", "InvoiceSrcTypeEnum_5", "fi-ap-common");
        }
        return null;
    }
}
