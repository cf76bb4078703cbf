/*
 * Maps each bill to a block message when any vouchered settlement record of the app, limited to
 * the given orgs, names the bill as main bill or as an entry bill. The single-bill overload wraps
 * the batch one.
 */
package kd.fi.arapcommon.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 撤销单据（反审核、撤销提交）前的结算记录校验：单据作为主方（mainbillid）或辅方（entry.billid）所在的
 * 结算记录（appId_settlerecord）已生成凭证时，不允许撤销。
 */
public class SettleRecordValidateHelper {

    /**
     * 单据 → 其结算记录阻止该操作的原因；不在结果中的单据可以操作。
     */
    public static Map<Long, String> validate4Bill(List<Long> billIds, Set<Long> orgIds, String appId, String operateKey) {
        // Every blocked bill gets the same text, so a bill found by both queries is just
        // overwritten with an equal message.
        Map<Long, String> messages = new HashMap<>(billIds.size());
        if (billIds.isEmpty()) {
            return messages;
        }
        // appId prefixes the entity name, e.g. ap gives ap_settlerecord.
        String entity = appId + "_settlerecord";
        String message = ResManager.loadKDString("单据的结算记录已生成凭证，请先删除凭证。", "SettleRecordValidateHelper_0", "fi-arapcommon");
        QFilter mainFilter = new QFilter("mainbillid", "in", billIds);
        mainFilter.and(new QFilter("org", "in", orgIds)).and(new QFilter("isvoucher", "=", Boolean.TRUE));
        for (DynamicObject record : QueryServiceHelper.query(entity, "mainbillid", mainFilter.toArray())) {
            messages.put(record.getLong("mainbillid"), message);
        }
        QFilter asstFilter = new QFilter("entry.billid", "in", billIds);
        asstFilter.and(new QFilter("org", "in", orgIds)).and(new QFilter("isvoucher", "=", Boolean.TRUE));
        for (DynamicObject record : QueryServiceHelper.query(entity, "entry.billid", asstFilter.toArray())) {
            messages.put(record.getLong("entry.billid"), message);
        }
        return messages;
    }

    /**
     * 单张单据的同一校验；可以操作时为 null。
     */
    public static String validate4Bill(Object billPk, long orgId, String appId, String operateKey) {
        // billPk is read through its string form, so a Long or a numeric String both work; the
        // result is null when the bill is not blocked.
        long billId = Long.parseLong(String.valueOf(billPk));
        return validate4Bill(Collections.singletonList(billId), Collections.singleton(orgId), appId, operateKey).get(billId);
    }
}
