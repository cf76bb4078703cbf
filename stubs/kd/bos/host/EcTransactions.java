/*
 * Replacement for the distributed-transaction (eventual-consistency) service, an outside server: a
 * registered service is kept as a kdtx_ecrecord record (bizkey, service, businfo ",id,id,", param,
 * status) that counts as unfinished until the service has run; it runs through DispatchServiceHelper
 * (method invoke) after the current transaction commits, and stays unfinished with the error if it fails.
 */
package kd.bos.host;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class EcTransactions {

    private EcTransactions() {
    }

    public static void register(String bizKey, String cloud, String app, String service, CommonParam param, List<Object> busInfo) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("kdtx_ecrecord"));
        record.set("bizkey", bizKey);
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
