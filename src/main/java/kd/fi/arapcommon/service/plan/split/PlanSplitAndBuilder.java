/*
 * Rebuilds a bill's payment plan rows from a split scheme, and for API callers first picks a
 * scheme for each bill. splitAndBuildByApi loads the enabled schemes of the bill's org whose
 * contact is either the bill's own or 0, prefers one with a contact set, and passes it to
 * splitAndBuild.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.util.DateUtils;

/**
 * 按付款计划拆分方案重建单据的付款计划行。方案（ap_plansplitscheme：org、asstact、enable）的每一行
 * （entry：ratio 比例%、days 天数）生成一行计划：金额为价税合计 × 比例（舍差归最后一行），到期日为业务日期加天数。
 */
public class PlanSplitAndBuilder {

    public static void splitAndBuild(DynamicObject bill, DynamicObject splitScheme) {
        // With no scheme, or a scheme without rows, the existing plan rows stay untouched; only a
        // usable scheme clears them.
        if (splitScheme == null || splitScheme.getDynamicObjectCollection("entry").isEmpty()) {
            return;
        }
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        plans.clear();
        BigDecimal total = bill.getBigDecimal("pricetaxtotal");
        BigDecimal left = total;
        DynamicObjectCollection rows = splitScheme.getDynamicObjectCollection("entry");
        Date bizDate = bill.getDate("bizdate");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // Every row but the last is rounded to 2 places half-up, and the last row takes what
            // is left so the rows sum exactly to the total. For example, 100.01 split 50/50 gives
            // 50.01 (rounded up from 50.005) and then 50.00.
            BigDecimal amount = i == rows.size() - 1 ? left
                : total.multiply(row.getBigDecimal("ratio")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            left = left.subtract(amount);
            DynamicObject plan = new DynamicObject(plans.getDynamicObjectType());
            plan.set("seq", i + 1);
            // Without a business date the due date stays empty.
            plan.set("planduedate", bizDate == null ? null : DateUtils.getNextDay(bizDate, row.getInt("days")));
            plan.set("planpricetax", amount);
            // A new plan row starts fully unlocked and fully unsettled at its own amount.
            plan.set("unplanlockamt", amount);
            plan.set("unplansettleamt", amount);
            plan.set("p_splitdimensionid", splitScheme.getLong("id"));
            plans.add(plan);
        }
    }

    /**
     * 为每张单据匹配启用的拆分方案：同组织、往来户相同的优先，其次不限往来户的，再拆分。
     */
    public static void splitAndBuildByApi(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            QFilter filter = new QFilter("org", "=", bill.getLong("org.id"));
            filter.and("enable", "=", Boolean.TRUE).and("asstact", "in", new Object[] {0L, bill.getLong("asstact.id")});
            DynamicObject match = null;
            for (DynamicObject scheme : BusinessDataServiceHelper.load("ap_plansplitscheme", "id", filter.toArray())) {
                // A scheme with a contact replaces any earlier pick, while an org-wide scheme
                // (contact 0) is taken only when nothing has been picked yet. So among schemes
                // with a contact the last one loaded wins, and among org-wide schemes the first
                // one wins.
                if (match == null || scheme.getLong("asstact.id") != 0L) {
                    match = scheme;
                }
            }
            splitAndBuild(bill, match);
        }
    }
}
