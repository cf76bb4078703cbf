/*
 * Stand-in for the host platform: the conversion links between bills, kept in the store as botp_link
 * records (sourceentity, sourceid, targetentity, targetid).
 */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        QFilter filter = new QFilter("sourceentity", "=", entityNumber);
        filter.and("sourceid", "in", billIds);
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (DynamicObject link : Store.query("botp_link", "targetentity,targetid", filter.toArray(), null)) {
            targets.computeIfAbsent(link.getString("targetentity"), k -> new HashSet<>()).add(link.getLong("targetid"));
        }
        return targets;
    }
}
