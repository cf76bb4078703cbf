/*
 * Writes bill-level conversion links from each source bill to one target bill, with both entry ids
 * set to 0 so the link covers whole bills. The entity pair is fixed at construction. saveRelation
 * checks each pair before inserting, so repeated calls add no duplicate link.
 */
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 写整单级的单据转换关系（botp_link）：源单 → 目标单。
 */
public class BillRelationBuilder {
    private final String srcEntity;
    private final String targetEntity;

    public BillRelationBuilder(String srcEntity, String targetEntity) {
        this.srcEntity = srcEntity;
        this.targetEntity = targetEntity;
    }

    /**
     * 记录各源单到目标单的关系；已有的关系不重复记录。
     */
    public void saveRelation(List<Long> srcBillIds, Long targetBillId) {
        for (Long srcBillId : srcBillIds) {
            QFilter filter = new QFilter("sourceentity", "=", srcEntity);
            filter.and("sourceid", "=", srcBillId).and("targetentity", "=", targetEntity).and("targetid", "=", targetBillId);
            // Existence is matched on all four key fields; each source bill costs one query and,
            // if new, one save.
            if (QueryServiceHelper.queryOne("botp_link", "id", filter.toArray()) != null) {
                continue;
            }
            DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_link"));
            link.set("sourceentity", srcEntity);
            link.set("sourceid", srcBillId);
            link.set("sourceentryid", 0L);
            link.set("targetentity", targetEntity);
            link.set("targetid", targetBillId);
            link.set("targetentryid", 0L);
            SaveServiceHelper.save(new DynamicObject[] {link});
        }
    }
}
