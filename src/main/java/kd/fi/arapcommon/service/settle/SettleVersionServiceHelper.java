/*
 * Tells whether a bill still uses the old settlement. Only a settleversion of exactly "1" counts,
 * so an empty value reads as the new version.
 */
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据的结算版本。
 */
public class SettleVersionServiceHelper {

    /**
     * 单据是否仍用旧版结算（settleversion 为 "1"）。
     */
    public static boolean isOldVersion(DynamicObject bill) {
        return "1".equals(bill.getString("settleversion"));
    }
}
