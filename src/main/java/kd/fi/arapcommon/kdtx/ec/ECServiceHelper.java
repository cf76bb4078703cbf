package kd.fi.arapcommon.kdtx.ec;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 最终一致性事务：登记一个远程服务，在当前事务提交后执行。登记记为 kdtx_ecrecord，执行成功前为未完成。
 */
public class ECServiceHelper {

    /**
     * 登记服务 cloud.app.service，提交后以 param 调用其 invoke 方法。
     */
    public static void beginAndRegister(String ecBizKey, String txName, String cloud, String app, String service,
                                        CommonParam param, String remark) {
        beginAndRegisterWithBusInfo(ecBizKey, txName, cloud, app, service, param, remark, new ArrayList<>());
    }

    /**
     * 登记服务 cloud.app.service，带业务信息（单据 id），提交后以 param 调用其 invoke 方法。
     */
    public static void beginAndRegisterWithBusInfo(String ecBizKey, String txName, String cloud, String app, String service,
                                                   CommonParam param, String remark, List<Object> busInfo) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("kdtx_ecrecord"));
        record.set("bizkey", ecBizKey);
        record.set("service", cloud + "." + app + "." + service);
        record.set("businfo", "," + busInfo.stream().map(String::valueOf).reduce((a, b) -> a + "," + b).orElse("") + ",");
        record.set("param", JSON.toJSONString(param));
        record.set("status", "unfinished");
        SaveServiceHelper.save(new DynamicObject[] {record});
        TX.addCommitListener(rollbacked -> {
            if (rollbacked) {
                return;
            }
            try {
                DispatchServiceHelper.invokeBizService(cloud, app, service, "invoke", param);
                record.set("status", "finished");
            } catch (RuntimeException e) {
                record.set("error", e.getMessage());
            }
            SaveServiceHelper.save(new DynamicObject[] {record});
        });
    }
}
