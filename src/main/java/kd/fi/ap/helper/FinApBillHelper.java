/*
 * Fills empty supplier fields on imported payable bills in place from each bill's asstact value;
 * nothing is saved here.
 */
package kd.fi.ap.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务应付单的公共处理。
 */
public class FinApBillHelper {

    /**
     * 引入的应付单未填收款供应商（receivingsupplierid）与开票供应商（invoicesupplier）时取往来户，
     * 明细行未填开票供应商（e_invoicesupplier）时也取往来户。
     */
    public static void setImptsuppliers(List<DynamicObject> bills, String entryKey) {
        for (DynamicObject bill : bills) {
            Object supplier = bill.get("asstact");
            // Only null fields are filled, so values already present are kept.
            for (String field : new String[] {"receivingsupplierid", "invoicesupplier"}) {
                if (bill.get(field) == null) {
                    bill.set(field, supplier);
                }
            }
            // entryKey names the detail collection walked for each bill.
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (row.get("e_invoicesupplier") == null) {
                    row.set("e_invoicesupplier", supplier);
                }
            }
        }
    }
}
