/*
 * Reads AR/AP org parameters from the platform store by org id, plus one global config switch. The
 * boolean readers treat anything other than the text true, in any letter case, as false.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 应收应付的组织参数，取自平台保存的各组织应用参数。
 */
public class SystemParameterHelper {

    /**
     * 是否强校验金额：全局配置项 isForceValidateAmt 为 "true" 时开启。
     */
    public static boolean isForceValidateAmt() {
        return "true".equals(StdConfig.get("isForceValidateAmt"));
    }

    /**
     * 组织是否按付款（收款）计划结算：参数 ap_plansettle（应收为 ar_plansettle）。
     */
    public static boolean isPlanSettle(long orgId, boolean isAr) {
        return getAPBooleanParam(orgId, isAr ? "ar_plansettle" : "ap_plansettle");
    }

    /**
     * 组织的布尔参数；未设置时为 false。
     */
    public static Boolean getAPBooleanParam(long orgId, String key) {
        // String.valueOf turns a missing value into the text null, which parses to false; a stored
        // true or TRUE gives true.
        return Boolean.parseBoolean(String.valueOf(Store.params(orgId).get(key)));
    }

    /**
     * 各组织某个应收（isAr）或应付参数的值：组织 → 值；未设置的布尔参数为 false。
     */
    public static Map<Long, Object> batchGetAppParameter(Boolean isAr, List<Long> orgIds, String key) {
        Map<Long, Object> values = new HashMap<>();
        for (Long orgId : orgIds) {
            Object value = Store.params(orgId).get(key);
            // Only a missing value becomes false; a present value is returned as stored, without
            // conversion.
            values.put(orgId, value == null ? Boolean.FALSE : value);
        }
        return values;
    }

    /**
     * 各组织多个应收（isAr）或应付布尔参数的值：组织 → 参数 → 值；未设置的为 false。
     */
    public static Map<Long, Map<String, Object>> batchGetAppParameters(Boolean isAr, List<Long> orgIds, String[] keys) {
        Map<Long, Map<String, Object>> values = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> orgValues = new HashMap<>();
            for (String key : keys) {
                // Unlike the single-key reader above, each value here is parsed as a boolean.
                orgValues.put(key, getAPBooleanParam(orgId, key));
            }
            values.put(orgId, orgValues);
        }
        return values;
    }
}
