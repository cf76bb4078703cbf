/*
 * Writes write-off quantities and amounts back to provisional payable bills. Starting from the
 * source bills of the given write-off bills, it follows each direct ap_busbill to ap_finapbill
 * link, loads both bills and finds the linked rows by id. It then adds or subtracts the payable
 * row's base quantity and price-tax total on the provisional row's un-reversed balance, and saves
 * the provisional bill once per link.
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;

/**
 * 财务应付与暂估应付（ap_busbill）的冲回回写。
 */
public class BusWoffHelper {

    /**
     * 源应付单被冲销时，其各分录占用的上游暂估分录的未冲回数量（e_unwoffqty）与金额（e_unwoffamt）还给暂估单。
     */
    public static void finWriteOffWriteBackBusForSave(boolean isUnAudit, List<DynamicObject> writeOffBills) {
        // Write-off bills point to their source payable through sourcebillid, and the links are
        // looked up from those source bills.
        Long[] srcBillIds = writeOffBills.stream().map(bill -> bill.getLong("sourcebillid")).toArray(Long[]::new);
        for (DynamicObject link : BOTPNewHelper.loadDirectSourceLinks("ap_finapbill", srcBillIds, "ap_busbill")) {
            DynamicObject finBill = BusinessDataServiceHelper.loadSingle(link.getLong("targetid"), "ap_finapbill");
            DynamicObject busBill = BusinessDataServiceHelper.loadSingle(link.getLong("sourceid"), "ap_busbill");
            if (finBill == null || busBill == null) {
                continue;
            }
            DynamicObject finRow = row(finBill, "detailentry", link.getLong("targetentryid"));
            DynamicObject busRow = row(busBill, "entry", link.getLong("sourceentryid"));
            if (finRow == null || busRow == null) {
                continue;
            }
            // Audit adds the payable row's figures to the provisional row's balance, and un-audit
            // subtracts them again. For example, a balance of 3 and a row quantity of 5 become 8
            // on audit, and un-audit takes 8 back to 3.
            BigDecimal sign = isUnAudit ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            busRow.set("e_unwoffqty", busRow.getBigDecimal("e_unwoffqty").add(finRow.getBigDecimal("e_baseunitqty").multiply(sign)));
            busRow.set("e_unwoffamt", busRow.getBigDecimal("e_unwoffamt").add(finRow.getBigDecimal("e_pricetaxtotal").multiply(sign)));
            // The provisional bill is loaded and saved per link, so a second link to the same bill
            // starts from the state just saved.
            SaveServiceHelper.save(new DynamicObject[] {busBill});
        }
    }

    private static DynamicObject row(DynamicObject bill, String entryKey, long rowId) {
        // Returns null when no row has that id, which makes the caller skip the link.
        return bill.getDynamicObjectCollection(entryKey).stream().filter(row -> row.getLong("id") == rowId).findFirst().orElse(null);
    }
}
