/*
 * Replacement for another application's service: the data-migration (imsc/dmw) service
 * EASMigrateService. GetControlDateByOrg gives each org's migration control date of an application,
 * from the store's dmw_controldate records (appid, org, controldate).
 */
package kd.imsc.dmw;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class EASMigrateService {

    /** {"data": org id → control date "yyyy-MM-dd"}; orgs without a record are absent. */
    public Map<String, Object> GetControlDateByOrg(String appId, List<Long> orgIds) {
        QFilter filter = new QFilter("appid", "=", appId);
        filter.and("org", "in", orgIds);
        Map<Long, String> dates = new HashMap<>();
        for (DynamicObject record : Store.find("dmw_controldate", filter.toArray())) {
            dates.put(record.getLong("org.id"), record.getString("controldate"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", dates);
        return result;
    }
}
