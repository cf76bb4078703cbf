/*
 * Reads a settlement config switch and locks bills for settlement through ConcurrencyCtrlUtil
 * under the business key settle.
 */
package kd.fi.arapcommon.service.helper;

import java.util.Set;

import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 结算服务的公共设置与结算互斥控制。
 */
public class CommonSettleServiceHelper {

    /**
     * 反审核前结算记录是否必须先红冲：配置项 isRedAllSettleRecord 为 "true" 时。
     */
    public static boolean isRedAllSettleRecord() {
        // Any value other than true, ignoring case, gives false.
        return Boolean.parseBoolean(StdConfig.get("isRedAllSettleRecord"));
    }

    /**
     * 在当前事务内对这些单据加结算互斥控制，事务结束时释放；单据已被其他事务控制时抛出异常。
     */
    public static void settleAddMutexCtrlInTX(Set<Long> billIds, String entity, boolean wait) {
        ConcurrencyCtrlUtil.addCtrlInTX(entity, "settle", billIds, wait);
    }
}
