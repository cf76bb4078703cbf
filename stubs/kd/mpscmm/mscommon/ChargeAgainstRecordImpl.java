/*
 * Replacement for the supply-chain common service ("mpscmm","mscommon","ChargeAgainstRecordImpl"):
 * charges against (reverses) the cost records of written-off bills, kept as cal_chargeagainst records
 * in the store, one per record and write-off bill; a repeated call with the same uniquekey does nothing.
 */
package kd.mpscmm.mscommon;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChargeAgainstRecordImpl {

    public void invoke(CommonParam param) {
        Map<?, ?> schema = (Map<?, ?>) param.get("schemamap");
        Object uniqueKey = schema.get("uniquekey");
        if (QueryServiceHelper.queryOne("cal_chargeagainst", "id", new QFilter("uniquekey", "=", uniqueKey).toArray()) != null) {
            return;
        }
        for (Map.Entry<?, ?> mapping : ((Map<?, ?>) schema.get("caBillIdMapping")).entrySet()) {
            for (Object recordPk : (List<?>) schema.get("recordPk")) {
                DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("cal_chargeagainst"));
                record.set("recordtype", schema.get("recordType"));
                record.set("recordid", recordPk);
                record.set("cabilltype", schema.get("caBillType"));
                record.set("srcbillid", mapping.getKey());
                record.set("cabillid", mapping.getValue());
                record.set("bookdate", schema.get("bookDate"));
                record.set("bizdate", schema.get("bizDate"));
                record.set("remark", schema.get("remark"));
                record.set("uniquekey", uniqueKey);
                SaveServiceHelper.save(new DynamicObject[] {record});
            }
        }
    }
}
