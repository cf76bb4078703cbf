/*
 * Checks, before a write-off bill is un-audited, whether provisional payable rows still hold
 * enough un-reversed balance. For each direct link from the source payable bills to ap_busbill
 * rows, it queries the linked payable row's quantity and amount and the provisional row's
 * remaining balance. Provisional bill numbers that fall short are collected and grouped by source
 * payable id.
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;

/**
 * 应付单冲销与暂估应付单（ap_busbill）冲回：应付单分录由暂估应付单分录下推而来，占用了暂估分录的
 * 未冲回数量与金额（e_unwoffqty、e_unwoffamt），冲销应付单时释放。
 */
public class BusWrittenOffWoffFromFinap {

    /**
     * 源应付单 → 额度不足的暂估应付单编号：反审核冲销单会让源应付单各分录重新占用其上游暂估分录的
     * 基本数量（e_baseunitqty）与价税合计（e_pricetaxtotal），暂估分录剩余的未冲回数量或金额不够时即不足。
     */
    public Map<Long, Set<String>> unAuditValidate(Map<Long, Long> srcFinBillIdToWrittenOffBillId) {
        Map<Long, Set<String>> overfull = new HashMap<>(2);
        Long[] srcFinBillIds = srcFinBillIdToWrittenOffBillId.keySet().toArray(new Long[0]);
        for (DynamicObject link : BOTPNewHelper.loadDirectSourceLinks("ap_finapbill", srcFinBillIds, "ap_busbill")) {
            // Both queries are narrowed to the exact linked row by an entry-id filter, so qty and
            // amt are the values of that single row.
            DynamicObject finRow = QueryServiceHelper.queryOne("ap_finapbill", "detailentry.e_baseunitqty qty,detailentry.e_pricetaxtotal amt",
                new QFilter[] {new QFilter("id", "=", link.getLong("targetid")), new QFilter("detailentry.id", "=", link.getLong("targetentryid"))});
            DynamicObject busRow = QueryServiceHelper.queryOne("ap_busbill", "billno,entry.e_unwoffqty qty,entry.e_unwoffamt amt",
                new QFilter[] {new QFilter("id", "=", link.getLong("sourceid")), new QFilter("entry.id", "=", link.getLong("sourceentryid"))});
            if (finRow == null || busRow == null) {
                continue;
            }
            // Magnitudes are compared so that red bills work too. Remaining -3 against needed -5
            // is short, while remaining 5 against needed 5 is not.
            if (isShort(busRow.getBigDecimal("qty"), finRow.getBigDecimal("qty")) || isShort(busRow.getBigDecimal("amt"), finRow.getBigDecimal("amt"))) {
                // The LinkedHashSet keeps each provisional bill number once per source bill, even
                // when several of its rows fall short.
                overfull.computeIfAbsent(link.getLong("targetid"), k -> new LinkedHashSet<>()).add(busRow.getString("billno"));
            }
        }
        return overfull;
    }

    private static boolean isShort(BigDecimal left, BigDecimal needed) {
        return left.abs().compareTo(needed.abs()) < 0;
    }
}
