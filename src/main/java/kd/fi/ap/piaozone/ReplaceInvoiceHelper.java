/*
 * Finds and deletes invoice replacement applications (ap_replaceinvapply) that point at given
 * bills. refFields picks the old-entry and new-entry fields to match by the bill's entity, and
 * each field is queried separately. Results from both queries are merged into one map or id set.
 */
package kd.fi.ap.piaozone;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 换票申请单（ap_replaceinvapply）的查询与清理。
 */
public class ReplaceInvoiceHelper {

    /**
     * 单据 → 引用它且未审核的换票申请单；没有的单据不在结果中，0 不是单据。
     */
    public static Map<Long, Set<Long>> returnOnTheWayBillIds(String entity, Set<Long> orgIds, List<Long> billIds) {
        Map<Long, Set<Long>> onTheWay = new HashMap<>();
        // Filters into a new list, so the caller's list is left unchanged.
        billIds = billIds.stream().filter(id -> id != null && id != 0L).collect(Collectors.toList());
        if (billIds.isEmpty()) {
            return onTheWay;
        }
        String[] fields = refFields(entity);
        for (String field : fields) {
            // Billstatus C applications are left out, so only applications still in progress are
            // returned.
            QFilter filter = new QFilter("billstatus", "!=", "C");
            filter.and(field, "in", billIds);
            // A null or empty orgIds means no organization limit.
            if (orgIds != null && !orgIds.isEmpty()) {
                filter.and("org", "in", orgIds);
            }
            for (DynamicObject row : QueryServiceHelper.query("ap_replaceinvapply", "id," + field, filter.toArray())) {
                // A bill named in both old and new entries of the same application still lists
                // that application once, since the values are sets.
                onTheWay.computeIfAbsent(row.getLong(field), k -> new HashSet<>()).add(row.getLong("id"));
            }
        }
        return onTheWay;
    }

    /**
     * 删除引用这些单据的换票申请单。
     */
    public static void deleteReplaceRecord(String entity, Set<Long> orgIds, List<Long> billIds) {
        // No status or organization filter here, so applications in any status are collected.
        Set<Object> replaceIds = new HashSet<>();
        for (String field : refFields(entity)) {
            QFilter filter = new QFilter(field, "in", billIds);
            for (DynamicObject row : QueryServiceHelper.query("ap_replaceinvapply", "id", filter.toArray())) {
                replaceIds.add(row.getLong("id"));
            }
        }
        // The delete operation runs only when at least one application was found, and its result
        // goes to OperationHelper.assertResult.
        if (!replaceIds.isEmpty()) {
            OperationHelper.assertResult(OperationServiceHelper.executeOperate("delete", "ap_replaceinvapply",
                replaceIds.toArray(), OperateOption.create()));
        }
    }

    /**
     * Any entity other than ap_invoice and ap_payapply is matched through the payable bill fields.
     */
    private static String[] refFields(String entity) {
        if ("ap_invoice".equals(entity)) {
            return new String[] {"oldinventry.o_invid", "newinventry.n_invid"};
        }
        if ("ap_payapply".equals(entity)) {
            return new String[] {"oldinventry.o_applybillid", "newinventry.n_applybillid"};
        }
        return new String[] {"oldinventry.o_apbillid", "newinventry.n_apbillid"};
    }
}
