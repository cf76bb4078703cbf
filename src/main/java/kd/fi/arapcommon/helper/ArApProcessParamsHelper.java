/*
 * Handles each detail row of the given write-off bills in turn. It loads the linked core bill,
 * adds the row's quantity and price-tax total to the matching core entry, and saves the core bill.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 应收应付与供应链单据的回写。
 */
public class ArApProcessParamsHelper {

    /**
     * 冲销单各明细行把数量与价税合计回写到其核心单据（corebilltype、corebillid、corebillentryid）分录的
     * 已开票数量（invoiceqty）与已开票金额（invoiceamount）上；冲销单为负数，即冲减已开票。
     */
    public static void writeBackScmcBill(DynamicObject[] writeOffBills, boolean isWriteOff) {
        for (DynamicObject bill : writeOffBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                String coreBillType = row.getString("corebilltype");
                // Rows lacking a core bill type or id are skipped.
                if (StringUtils.isEmpty(coreBillType) || row.getLong("corebillid") == 0L) {
                    continue;
                }
                // Loaded and saved per row, so a core bill referenced by several rows is read and
                // written once for each of them.
                DynamicObject coreBill = BusinessDataServiceHelper.loadSingle(row.getLong("corebillid"), coreBillType);
                if (coreBill == null) {
                    continue;
                }
                for (DynamicObject coreRow : coreBill.getDynamicObjectCollection("billentry")) {
                    if (coreRow.getLong("id") == row.getLong("corebillentryid")) {
                        BigDecimal qty = row.getBigDecimal("quantity");
                        // Adding a negative write-off quantity lowers the total. For example,
                        // invoiceqty 10 plus -4 leaves 6.
                        coreRow.set("invoiceqty", coreRow.getBigDecimal("invoiceqty").add(qty));
                        coreRow.set("invoiceamount", coreRow.getBigDecimal("invoiceamount").add(row.getBigDecimal("e_pricetaxtotal")));
                    }
                }
                SaveServiceHelper.save(new DynamicObject[] {coreBill});
            }
        }
    }
}
