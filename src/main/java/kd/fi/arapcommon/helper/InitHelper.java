/*
 * Loads an org's initialization record for the given init entity once, from cache, with its id,
 * finish flag, start date and current period. Every getter reads that one record and gives null or
 * false when no record matched the org.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的初始化信息（ap_init 等）：是否结束初始化、启用日期与当前期间。
 */
public class InitHelper {
    private final DynamicObject init;

    public InitHelper(long orgId, String initEntity) {
        init = BusinessDataServiceHelper.loadSingleFromCache(initEntity, "id,isfinishinit,startdate,curperiod",
            new QFilter[] {new QFilter("org", "=", orgId)});
    }

    public Object getInitId() {
        return init == null ? null : init.getPkValue();
    }

    public Object getCurperiodId() {
        DynamicObject period = init == null ? null : init.getDynamicObject("curperiod");
        return period == null ? null : period.getPkValue();
    }

    public boolean isFinishInit() {
        // A missing record counts as not finished.
        return init != null && init.getBoolean("isfinishinit");
    }

    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }
}
