/*
 * Returns a new WriteOffSettleService for the APWRITEOFF relation value.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.WriteOffSettleService;

/**
 * 按结算关系给出应付的结算服务。
 */
public class SettleServiceFactory {

    public static AbstractSettleTemplate getService(String settleRelation) {
        if (SettleRelationEnum.APWRITEOFF.getValue().equals(settleRelation)) {
            return new WriteOffSettleService();
        }
        // Any other value, including null, throws IllegalArgumentException naming it.
        throw new IllegalArgumentException("no settle service for " + settleRelation);
    }
}
