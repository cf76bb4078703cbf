/*
 * Deletes closing balances of the app's _balance entity when a close is reversed. Rows of the
 * given org dated strictly after fromDate are removed, while a row dated exactly fromDate stays.
 */
package kd.fi.arapcommon.service;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 结账余额（appId_balance：组织 org、余额日期 balancedate）服务。
 */
public class BalanceService {
    private final String entity;

    public BalanceService(String appId) {
        this.entity = appId + "_balance";
    }

    /**
     * 反结账：删除组织余额日期晚于 fromDate 的结账余额。
     */
    public void deleteBalanceByClose(long orgId, Date fromDate) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("balancedate", ">", fromDate));
        DeleteServiceHelper.delete(entity, filter.toArray());
    }
}
