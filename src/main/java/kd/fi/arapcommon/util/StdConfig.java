/*
 * Reads a platform configuration value by key from Store.config() and returns its toString form,
 * or null when the key has no value.
 */
package kd.fi.arapcommon.util;

import kd.bos.host.Store;

/**
 * 系统标准配置项，取自平台的配置。
 */
public class StdConfig {

    public static String get(String key) {
        Object value = Store.config().get(key);
        return value == null ? null : value.toString();
    }
}
