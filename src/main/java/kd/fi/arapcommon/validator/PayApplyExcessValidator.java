/*
 * Stops payment applications created from payable bills from applying more than a payment plan
 * line allows. The plan line ids linked from the bills' entry rows are gathered. Each line's
 * planpricetax is loaded, along with the amounts other non-draft applications already hold against
 * it. Each bill's approved amounts are then summed per plan line and compared with the remainder.
 * Bills whose source type is not ap_finapbill give no rows and are not checked.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 超申请金额校验：由财务应付单生成的付款申请单，关联同一付款计划行（entry_lk_sid）的核准金额，加上其他非暂存付款申请单
 * 已占用的金额（已关闭的行取已付金额），不能超过该计划行的应付金额（planpricetax）。
 */
public class PayApplyExcessValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> planIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject row : finApRows(dataEntity.getDataEntity())) {
                planIds.add(planId(row));
            }
        }
        // Rows without a link give id 0, which is removed before any query runs.
        planIds.remove(0L);
        if (planIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> plans = new HashMap<>(16);
        // One query covers all plan lines, and the planid alias of planentity.id keys the map.
        for (DynamicObject plan : QueryServiceHelper.query("ap_finapbill", "billno,planentity.id planid,planentity.planpricetax planpricetax",
            new QFilter[] {new QFilter("planentity.id", "in", planIds)})) {
            plans.put(plan.getLong("planid"), plan);
        }
        // 计划行 → 其他付款申请单 → 占用金额
        Map<Long, Map<Long, BigDecimal>> occupied = new HashMap<>(16);
        QFilter filter = new QFilter("entry.entry_lk.entry_lk_sid", "in", planIds);
        // Applications in draft status A are left out of the occupied totals.
        filter.and("billstatus", "!=", "A");
        for (DynamicObject row : QueryServiceHelper.query("ap_payapply",
            "id,entry.entry_lk.entry_lk_sid planid,entry.e_approvedamt approvedamt,entry.e_paidamt paidamt,entry.e_closestatus closestatus",
            filter.toArray())) {
            // A closed row (closestatus B) keeps only its paid amount occupied; any other row
            // keeps its approved amount. Amounts are grouped by plan line and then by application
            // id, and rows of the same application are added together.
            BigDecimal amount = "B".equals(row.getString("closestatus")) ? row.getBigDecimal("paidamt") : row.getBigDecimal("approvedamt");
            occupied.computeIfAbsent(row.getLong("planid"), k -> new HashMap<>(4)).merge(row.getLong("id"), amount, BigDecimal::add);
        }

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The linked map keeps plan lines in first-seen order, so messages follow row order.
            // seqs keeps the seq of the first row for each plan line, for use in the message.
            Map<Long, BigDecimal> applied = new LinkedHashMap<>(8);
            Map<Long, String> seqs = new HashMap<>(8);
            for (DynamicObject row : finApRows(bill)) {
                long planId = planId(row);
                applied.merge(planId, row.getBigDecimal("e_approvedamt"), BigDecimal::add);
                seqs.putIfAbsent(planId, row.getString("seq"));
            }
            for (Map.Entry<Long, BigDecimal> entry : applied.entrySet()) {
                DynamicObject plan = plans.get(entry.getKey());
                // Plan lines that the query did not return are not checked.
                if (plan == null) {
                    continue;
                }
                BigDecimal planAmt = plan.getBigDecimal("planpricetax");
                BigDecimal allowed = planAmt;
                // Amounts held under this bill's own id are not subtracted, because the bill's
                // current rows are already counted in applied.
                for (Map.Entry<Long, BigDecimal> other : occupied.getOrDefault(entry.getKey(), new HashMap<>(0)).entrySet()) {
                    if (other.getKey() != bill.getLong("id")) {
                        allowed = allowed.subtract(other.getValue());
                    }
                }
                // Reports an error when applied minus allowed has the same sign as the plan
                // amount, so negative plans are checked the mirrored way. Example: with a plan of
                // 1000 and 600 held by another application, allowed is 400. Applying 500 gives
                // +100, which fails; applying 400 gives 0, which passes. A plan amount of zero is
                // never flagged.
                if (planAmt.signum() != 0 && entry.getValue().subtract(allowed).signum() == planAmt.signum()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("明细第%1$s行：核准金额超过应付单%2$s付款计划的可申请金额%3$s，请修改。",
                        "PayApplyExcessValidator_0", "fi-arapcommon"), seqs.get(entry.getKey()), plan.getString("billno"), allowed.toPlainString()));
                }
            }
        }
    }

    private static List<DynamicObject> finApRows(DynamicObject bill) {
        // Only applications whose sourcebilltype is ap_finapbill take part; any other gives an
        // empty list.
        if (!"ap_finapbill".equals(bill.getString("sourcebilltype"))) {
            return new ArrayList<>(0);
        }
        return bill.getDynamicObjectCollection("entry");
    }

    private static long planId(DynamicObject row) {
        List<DynamicObject> links = row.getDynamicObjectCollection("entry_lk");
        // Only the first link of a row is used, and a row with no link gives 0.
        return links.isEmpty() ? 0L : links.get(0).getLong("entry_lk_sid");
    }
}
