/*
 * Reads an expense and invoice configuration value by delegating to StdConfig, which gives null
 * when the key is unset.
 */
package kd.fi.arapcommon.util;

/**
 * 费用与发票的标准配置项，取自平台的配置。
 */
public class ErStdConfig {

    public static String get(String key) {
        return StdConfig.get(key);
    }
}
