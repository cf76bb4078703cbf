/*
 * Stand-in for the host platform's voucher extension: records, as dap_writebill records in the store,
 * the bills that the voucher service is to take up.
 */
package kd.bos.ext.fi.ai;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;

public class DapBuildVoucherCommonUtil {

    public enum executeType {
        INSERTWRITE
    }

    public static Boolean executeWriteBillDBOperation(String entity, String operation, List<Long> billIds, executeType type) {
        for (Long billId : billIds) {
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("dap_writebill"));
            record.set("billentity", entity);
            record.set("operation", operation);
            record.set("billid", billId);
            record.set("type", type.name());
            Store.save(record);
        }
        return Boolean.TRUE;
    }
}
