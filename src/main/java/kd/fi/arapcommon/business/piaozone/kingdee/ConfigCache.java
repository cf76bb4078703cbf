/*
 * Process-wide two-level string cache shared by all callers through static methods. It is a
 * concurrent map of regions, and each region is a concurrent map from key to value.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按区域（region）与键缓存的配置值。
 */
public class ConfigCache {
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    /**
     * 区域中的一项；没有时为 null。
     */
    public static <T> T get(String region, String key, Class<T> type) {
        Map<String, String> values = CACHE.get(region);
        // Values are stored as strings, so type must be String or a supertype of it, or the cast
        // throws ClassCastException.
        return values == null ? null : type.cast(values.get(key));
    }

    /**
     * 存入区域中的一项。
     */
    public static void put(String region, String key, String value) {
        CACHE.computeIfAbsent(region, r -> new ConcurrentHashMap<>()).put(key, value);
    }

    /**
     * 移除区域中的一项；没有时忽略。
     */
    public static void remove(String region, String key) {
        Map<String, String> values = CACHE.get(region);
        if (values != null) {
            values.remove(key);
        }
    }
}
