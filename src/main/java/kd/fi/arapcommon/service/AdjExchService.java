/*
 * Serves period-end exchange adjustment records of one application, whose entity name is the app
 * id plus _adjexch. Both methods select an org's records in one period through periodFilter. The
 * voucher check lives only in cancelAdjValidate; cancelAdj deletes every matching record without
 * it.
 */
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 期末调汇记录（appId_adjexch：组织 org、期间 period、单据编号 billno、是否已生成凭证 isvoucher）服务。
 */
public class AdjExchService {
    private final String entity;

    public AdjExchService(String appId) {
        this.entity = appId + "_adjexch";
    }

    /**
     * 组织该期间的调汇不能取消的原因：已生成凭证的调汇记录各一条；空表示可以取消。
     */
    public List<String> cancelAdjValidate(DynamicObject org, DynamicObject period) {
        List<String> reasons = new ArrayList<>(2);
        // Only records already turned into vouchers block cancelling, and each of them yields one
        // reason.
        QFilter filter = periodFilter(org, period).and(new QFilter("isvoucher", "=", Boolean.TRUE));
        for (DynamicObject adj : QueryServiceHelper.query(entity, "billno", filter.toArray())) {
            reasons.add(ResManager.loadKDString("调汇记录%s已生成凭证，不能取消调汇。", "AdjExchService_0", "fi-arapcommon",
                adj.getString("billno")));
        }
        return reasons;
    }

    /**
     * 取消组织该期间的调汇：删除其调汇记录。
     */
    public void cancelAdj(DynamicObject org, DynamicObject period, Boolean flag) {
        DeleteServiceHelper.delete(entity, periodFilter(org, period).toArray());
    }

    private static QFilter periodFilter(DynamicObject org, DynamicObject period) {
        // Filters by the primary keys of the org and period objects.
        return new QFilter("org", "=", org.getPkValue()).and(new QFilter("period", "=", period.getPkValue()));
    }
}
