/*
 * Loads the invoice cloud configuration rows for a set of organizations in one query and indexes
 * them by org id.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票云配置：各组织的 er_invoicecloudcfg 记录。
 */
public class KingdeeInvoiceCloudConfig {

    /**
     * 组织 → 其发票云配置；没有配置的组织不在结果中。
     */
    public static Map<Long, DynamicObject> getErConfigByOrg(Set<Long> orgIds) {
        Map<Long, DynamicObject> configs = new HashMap<>();
        for (DynamicObject config : QueryServiceHelper.query("er_invoicecloudcfg", "org,identicalpartyinvcom",
            new QFilter[] {new QFilter("org", "in", orgIds)})) {
            // If an org has several rows, the one read last replaces the earlier ones in the map.
            configs.put(config.getLong("org"), config);
        }
        return configs;
    }
}
