/*
 * Reads an organisation's payable parameter store and coerces one value to int.
 */
package kd.fi.ap.helper;

import kd.bos.host.Store;

/**
 * 应付系统参数。
 */
public class SystemParameterHelper {

    /**
     * 组织的整数型应付参数；未设置为 0，布尔值 true 为 1、false 为 0。
     */
    public static int getParameterNull(long orgId, String key) {
        Object value = Store.params(orgId).get(key);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text)) {
            return 1;
        }
        // e.g. " 12 " gives 12, "TRUE" gives 1, "" gives 0, a Number 2.9 gives 2, and "abc" throws
        // NumberFormatException.
        return "false".equalsIgnoreCase(text) || text.isEmpty() ? 0 : Integer.parseInt(text);
    }
}
