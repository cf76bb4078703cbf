/*
 * Registers a remote service call cloud.app.service with the platform's eventual-consistency
 * transactions under a business key. The plain variant passes an empty business-info list.
 */
package kd.fi.arapcommon.kdtx.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.EcTransactions;
import kd.bos.kdtx.common.CommonParam;

/**
 * 最终一致性事务：向分布式事务服务登记一个远程服务，在当前事务提交后执行，执行成功前为未完成。
 */
public class ECServiceHelper {

    /**
     * 登记服务 cloud.app.service，提交后以 param 调用其 invoke 方法。
     */
    public static void beginAndRegister(String ecBizKey, String txName, String cloud, String app, String service,
                                        CommonParam param, String remark) {
        // Callers without business info get a fresh empty list, never null.
        beginAndRegisterWithBusInfo(ecBizKey, txName, cloud, app, service, param, remark, new ArrayList<>());
    }

    /**
     * 登记服务 cloud.app.service，带业务信息（单据 id），提交后以 param 调用其 invoke 方法。
     */
    public static void beginAndRegisterWithBusInfo(String ecBizKey, String txName, String cloud, String app, String service,
                                                   CommonParam param, String remark, List<Object> busInfo) {
        EcTransactions.register(ecBizKey, cloud, app, service, param, busInfo);
    }
}
