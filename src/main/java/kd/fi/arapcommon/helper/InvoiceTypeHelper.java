/*
 * Supplies the localized message for an empty invoice type, under resource key
 * InvoiceTypeHelper_0.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票类型的公共处理。
 */
public class InvoiceTypeHelper {

    public static String getValidateInfo() {
        return ResManager.loadKDString("发票类型不能为空。", "InvoiceTypeHelper_0", "fi-arapcommon");
    }
}
