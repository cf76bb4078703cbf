/*
 * Finds the period before a given one by querying every period of the same period type that begins
 * earlier, newest first, then loading the first of them.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间（bd_period）工具。
 */
public class PeriodHelper {

    /**
     * 同一期间类型中紧挨在给定期间之前的期间（开始日期早于它的最晚一个）；没有时为 null。
     */
    public static DynamicObject getPrevPeriod(long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        // An unknown period id gives null rather than an exception.
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype.id"));
        filter.and(new QFilter("begindate", "<", period.getDate("begindate")));
        DynamicObjectCollection earlier = QueryServiceHelper.query("bd_period", "id,begindate", filter.toArray(), "begindate desc");
        // Example: with periods beginning 1 Jan, 1 Feb and 1 Mar, the query for March returns Feb
        // then Jan, and Feb is loaded.
        return earlier.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(earlier.get(0).getLong("id"), "bd_period");
    }
}
