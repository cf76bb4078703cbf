/*
 * Looks up the recorded time of one data upgrade item by its key, giving null when no record
 * exists, so callers can tell whether and when the item ran.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据升级记录（arap_upgradeconfig：升级项 upgradekey、升级时间 upgradetime）的查询。
 */
public class UpgradeConfigHelper {

    /**
     * 升级项执行的时间；没有升级记录时为 null。
     */
    public static Date getUpgradeTime(String upgradeKey) {
        DynamicObject config = QueryServiceHelper.queryOne("arap_upgradeconfig", "upgradetime",
            new QFilter[]{new QFilter("upgradekey", "=", upgradeKey)});
        return config == null ? null : config.getDate("upgradetime");
    }
}
