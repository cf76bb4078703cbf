/*
 * Null-safe blank checks, in which strings of only whitespace count as empty.
 */
package kd.fi.arapcommon.util;

/**
 * 字符串工具：空串与只含空白的串都视为空。
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        // trim removes leading and trailing characters up to U+0020, so "  " counts as empty.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
