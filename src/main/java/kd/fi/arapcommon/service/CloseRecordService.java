/*
 * Deletes close records of the app's _closerecord entity on anti-close. Records of the org whose
 * close date is strictly later than fromDate are removed, so a record on fromDate itself is kept.
 */
package kd.fi.arapcommon.service;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 关账记录（appId_closerecord：组织 org、关账日期 closedate）服务。
 */
public class CloseRecordService {
    private final String entity;

    public CloseRecordService(String appId) {
        this.entity = appId + "_closerecord";
    }

    /**
     * 反结账：删除组织关账日期晚于 fromDate 的关账记录。
     */
    public void deleteCloseRecordByAntiClose(long orgId, Date fromDate) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("closedate", ">", fromDate));
        DeleteServiceHelper.delete(entity, filter.toArray());
    }
}
