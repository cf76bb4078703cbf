/*
 * Finds downstream rows whose cumulative quantity or tax-inclusive amount goes past their upstream
 * ap_busbill row by more than the tolerance scheme allows. Each row of the given bills is mapped
 * to its upstream row, and those upstream rows are loaded. The given bills' rows are added up
 * together with non-draft rows of other bills linked to the same upstream rows.
 * ToleranceMatchService then reports which over-limit upstream rows fail. Each given-bill row
 * linked to a failing upstream row gets one result naming quantity, amount or both. Subclasses set
 * the downstream entity, the entry key and whether quantity is checked.
 */
package kd.fi.arapcommon.validator.paysecurity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 下游单据行相对上游暂估应付单（ap_busbill）行的超额校验：与同一上游行有行级转换关系的下游行（本次单据的，及其他
 * 非暂存单据的）累计基本数量、价税合计，绝对值超过上游行且差异超出容差方案（下游单据 → ap_busbill，字段
 * e_baseunitqty、e_pricetaxtotal）时，本次单据连到该上游行的每行报一条。
 */
public abstract class AbstractBusBillPaySecurityValidator {

    private static final String BUSBILL = "ap_busbill";
    /**
     * Field names that are read from the downstream rows and also passed as the tolerance fields.
     */
    private static final String QTY = "e_baseunitqty";
    private static final String AMT = "e_pricetaxtotal";

    /**
     * The downstream entity and its entry key; checkQty turns the quantity check on.
     */
    private final String entity;
    private final String entryKey;
    private final boolean checkQty;

    protected AbstractBusBillPaySecurityValidator(String entity, String entryKey, boolean checkQty) {
        this.entity = entity;
        this.entryKey = entryKey;
        this.checkQty = checkQty;
    }

    /**
     * 校验单据，返回超额的行，每行至多一条；各操作（operateKey）的累计口径相同。
     */
    public List<BusValidatorResult> validate(List<Long> billIds, String operateKey) {
        List<BusValidatorResult> results = new ArrayList<>();
        // Maps downstream row id to upstream row id for the given bills. With no links there is
        // nothing to check, and an empty list is returned.
        Map<Long, Long> upRows = BOTPHelper.loadDirtRowLinks(BUSBILL, entity, billIds, false);
        if (upRows.isEmpty()) {
            return results;
        }
        Map<Long, DynamicObject> busRows = new HashMap<>();
        Set<Long> busBillIds = new HashSet<>();
        // One result row per upstream entry, keyed by row id. It carries the header's org, contact
        // and currency and both precisions for the tolerance call.
        for (DynamicObject row : QueryServiceHelper.query(BUSBILL, "id,billno,org,asstact,currency,currency.amtprecision amtprecision,"
                + "entry.id rowid,entry.seq seq,entry.e_material material,entry.e_baseunit.precision qtyprecision,"
                + "entry." + QTY + " qty,entry." + AMT + " amt", new QFilter[] {new QFilter("entry.id", "in", upRows.values())})) {
            busRows.put(row.getLong("rowid"), row);
            busBillIds.add(row.getLong("id"));
        }
        // 上游行 → 累计的 [基本数量, 价税合计]
        Map<Long, BigDecimal[]> sums = new HashMap<>();
        // The given bills are loaded from the database, so their stored rows are the ones summed
        // and reported.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,billno," + entryKey,
                new QFilter[] {new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // Rows with no upstream link give a null key, which add ignores.
                add(sums, upRows.get(row.getLong("id")), row.getBigDecimal(QTY), row.getBigDecimal(AMT));
            }
        }
        // Links for every downstream row of the affected upstream bills, used to add the usage of
        // other bills.
        Map<Long, Long> allRows = BOTPHelper.loadDirtRowLinks(BUSBILL, entity, busBillIds, true);
        if (!allRows.isEmpty()) {
            QFilter filter = new QFilter(entryKey + ".id", "in", allRows.keySet());
            // The given bills are left out because they are already counted, and draft (A) bills
            // are not counted.
            filter.and("id", "not in", billIds).and("billstatus", "!=", "A");
            for (DynamicObject row : QueryServiceHelper.query(entity, entryKey + ".id rowid," + entryKey + "." + QTY + " qty,"
                    + entryKey + "." + AMT + " amt", filter.toArray())) {
                add(sums, allRows.get(row.getLong("rowid")), row.getBigDecimal("qty"), row.getBigDecimal("amt"));
            }
        }
        Map<Long, List<Long>> groups = new HashMap<>();
        Set<Long> materialIds = new HashSet<>();
        // Material groups feed the tolerance scheme match; a material with no group is passed as
        // null.
        busRows.values().forEach(row -> materialIds.add(row.getLong("material")));
        for (DynamicObject group : QueryServiceHelper.query("bd_materialgroupdetail", "material,group",
                new QFilter[] {new QFilter("material", "in", materialIds)})) {
            groups.computeIfAbsent(group.getLong("material"), k -> new ArrayList<>()).add(group.getLong("group"));
        }
        // Quantity is index 0 and amount is index 1 of each sum array, matching the order used in
        // add.
        Set<Long> overQty = checkQty ? over(QTY, 0, "qty", "qtyprecision", busRows, sums, groups) : Collections.emptySet();
        Set<Long> overAmt = over(AMT, 1, "amt", "amtprecision", busRows, sums, groups);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                Long upRow = upRows.get(row.getLong("id"));
                List<String> items = new ArrayList<>(2);
                // upRow is null for unlinked rows, and neither set holds null, so such rows get no
                // result.
                if (overQty.contains(upRow)) {
                    items.add(ResManager.loadKDString("基本数量", "AbstractBusBillPaySecurityValidator_0", "fi-arapcommon"));
                }
                if (overAmt.contains(upRow)) {
                    items.add(ResManager.loadKDString("价税合计", "AbstractBusBillPaySecurityValidator_1", "fi-arapcommon"));
                }
                if (!items.isEmpty()) {
                    DynamicObject busRow = busRows.get(upRow);
                    results.add(new BusValidatorResult(row.getLong("id"), String.format(ResManager.loadKDString(
                            "单据编号%1$s：明细第%2$s行，累计%3$s超出上游暂估应付单%4$s第%5$s行的容差范围，请修改单据或修改容差方案后重试。",
                            "AbstractBusBillPaySecurityValidator_2", "fi-arapcommon"), bill.getString("billno"), row.getInt("seq"),
                            String.join("、", items), busRow.getString("billno"), busRow.getInt("seq"))));
                }
            }
        }
        return results;
    }

    private static void add(Map<Long, BigDecimal[]> sums, Long upRow, BigDecimal qty, BigDecimal amt) {
        if (upRow == null) {
            return;
        }
        BigDecimal[] sum = sums.computeIfAbsent(upRow, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
        // Both totals grow together. Example: rows of 3 and 2 units linked to one upstream row add
        // up to 5.
        sum[0] = sum[0].add(qty);
        sum[1] = sum[1].add(amt);
    }

    /**
     * 累计值绝对值超过上游行、且按容差方案不在容差内（含未配上方案行）的上游行。
     */
    private Set<Long> over(String field, int index, String busField, String precisionField, Map<Long, DynamicObject> busRows,
                           Map<Long, BigDecimal[]> sums, Map<Long, List<Long>> groups) {
        List<Map<String, Object>> params = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> busRow : busRows.entrySet()) {
            BigDecimal[] sum = sums.get(busRow.getKey());
            DynamicObject row = busRow.getValue();
            // Only upstream rows whose absolute cumulative value exceeds their own absolute value
            // go on to the tolerance check. With an upstream value of 10, a total of 12 goes on,
            // while 10 or -8 stops here.
            if (sum == null || sum[index].abs().compareTo(row.getBigDecimal(busField).abs()) <= 0) {
                continue;
            }
            Map<String, Object> param = new HashMap<>();
            param.put("pk", busRow.getKey());
            // controlvalue is the cumulative total and contrastvalue the upstream row's value. The
            // precision comes from the currency for amounts and from the base unit for quantities.
            param.put("controlvalue", sum[index]);
            param.put("contrastvalue", row.getBigDecimal(busField));
            param.put("precision", row.getInt(precisionField));
            param.put("bos_org", row.getLong("org"));
            param.put("bd_supplier", row.getLong("asstact"));
            // The upstream contact is passed as the supplier, and the customer is left null.
            param.put("bd_customer", null);
            param.put("bd_currency", row.getLong("currency"));
            param.put("bd_material", row.getLong("material"));
            param.put("bd_materialgroup", groups.get(row.getLong("material")));
            params.add(param);
        }
        Set<Long> over = new HashSet<>();
        if (params.isEmpty()) {
            return over;
        }
        // The result lists are flattened, and each pk in them is cast back to the Long upstream
        // row id that was given as pk in params.
        for (Object pks : new ToleranceMatchService().getAllResult(entity, BUSBILL, field, field, params).values()) {
            for (Object pk : (List<?>) pks) {
                over.add((Long) pk);
            }
        }
        return over;
    }
}
