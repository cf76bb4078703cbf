/*
 * Queries botp_link rows per payable bill and gathers expense-entity sources for each detail row.
 */
package kd.fi.ap.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用成本：财务应付单明细行上游的费用报销单（er_ 开头的实体）。
 */
public class ApExpenseCostService {

    /**
     * 明细行 id → 其上游费用报销单 id，逗号分隔。
     */
    public Map<Long, String> ExpenseIdsByBotp(DynamicObject[] finApBills) {
        // One link query runs per bill.
        Map<Long, String> tags = new HashMap<>();
        for (DynamicObject bill : finApBills) {
            QFilter filter = new QFilter("targetentity", "=", "ap_finapbill");
            filter.and("targetid", "=", bill.getLong("id"));
            for (DynamicObject link : QueryServiceHelper.query("botp_link", "sourceentity,sourceid,targetentryid", filter.toArray())) {
                // Links with targetentryid 0 are skipped; several sources for one row are joined,
                // e.g. ids 7 then 9 give "7,9", and a repeated link repeats its id.
                if (link.getString("sourceentity").startsWith("er_") && link.getLong("targetentryid") != 0L) {
                    tags.merge(link.getLong("targetentryid"), link.getString("sourceid"), (a, b) -> a + "," + b);
                }
            }
        }
        return tags;
    }
}
