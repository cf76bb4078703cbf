/*
 * A single emptiness test for values of any type: null, blank strings, empty collections, empty
 * maps and zero-length arrays are empty, and any other object is not.
 */
package kd.fi.arapcommon.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具：null、空白字符串、空集合、空映射与空数组都视为空。
 */
public class EmptyUtils {

    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            // Blank strings such as three spaces count as empty, through StringUtils.
            return StringUtils.isEmpty((String) o);
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        // Reached only for non-null values of other types; Array.getLength also handles primitive
        // arrays such as an empty int[].
        return o.getClass().isArray() && Array.getLength(o) == 0;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
