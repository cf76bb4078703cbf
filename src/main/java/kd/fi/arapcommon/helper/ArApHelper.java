/*
 * Holds unrelated helpers: a code rule lookup, a date sort of entry rows shared with other
 * helpers, and a read of the org's payable settlement parameter.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收应付的公共工具。
 */
public class ArApHelper {

    /**
     * 实体在该组织下是否有编码规则（bos_coderule：bizobject 为实体，org 为该组织或不限组织）。
     */
    public static boolean isExistNumberRule(String entity, long billId, String orgId) {
        QFilter filter = new QFilter("bizobject", "=", entity);
        // orgId must be numeric text, or Long.valueOf throws NumberFormatException.
        filter.and(new QFilter("org", "in", Arrays.asList(0L, Long.valueOf(orgId))));
        return !QueryServiceHelper.query("bos_coderule", "id", filter.toArray()).isEmpty();
    }

    /**
     * 各单据的付款计划行（planentity）按到期日（planduedate）排序，序号随之重排。
     */
    public static void sortPlanDueDate(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            sortByDate(bill.getDynamicObjectCollection("planentity"), "planduedate");
        }
    }

    /**
     * 分录行按日期字段排序（无日期的在后），序号随之重排。
     */
    static void sortByDate(DynamicObjectCollection rows, String dateField) {
        List<DynamicObject> sorted = new ArrayList<>(rows);
        // List.sort is stable, so rows with the same date keep their order. For dates D2, null, D1
        // the result is D1, D2, null.
        sorted.sort(Comparator.comparing((DynamicObject row) -> row.getDate(dateField), Comparator.nullsLast(Comparator.<Date>naturalOrder())));
        // The collection is emptied and refilled in sorted order, with seq renumbered from 1.
        rows.clear();
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).set("seq", i + 1);
            rows.add(sorted.get(i));
        }
    }

    /**
     * 组织的应付结算参数（ap_settleparam）：1 表示只按转换关系结算；未设置为 0。
     */
    public static int getApSettleParam(long orgId) {
        Object value = Store.params(orgId).get("ap_settleparam");
        // Stored text that is not an integer makes parseInt throw NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }
}
