/*
 * Copies a supplier's bank account and bank onto imported bills that have a supplier as contact
 * but no payee account.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 引入单据的往来户信息。
 */
public class AsstactInfoImportHelper {

    /**
     * 引入的应付单未填收款账号（payeebanknum）时，取供应商（bd_supplier）的默认银行行（entry_bank 中
     * isdefault_bank 的，没有时为第一行）的账号（bankaccount）与开户行（bank）。
     */
    public static void setAsstactInfo4ApBill(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (StringUtils.isNotEmpty(bill.getString("payeebanknum")) || !"bd_supplier".equals(bill.getString("asstacttype"))) {
                continue;
            }
            // Read through the cache by the contact's id. A missing supplier, or one with no bank
            // rows, leaves the bill unchanged.
            DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("asstact.id"), "bd_supplier");
            if (supplier == null || supplier.getDynamicObjectCollection("entry_bank").isEmpty()) {
                continue;
            }
            // The first row flagged as default wins. If no row is flagged, the first row is used.
            DynamicObject bank = supplier.getDynamicObjectCollection("entry_bank").stream()
                .filter(row -> row.getBoolean("isdefault_bank")).findFirst()
                .orElse(supplier.getDynamicObjectCollection("entry_bank").get(0));
            bill.set("payeebanknum", bank.getString("bankaccount"));
            // bebank gets the bank value itself, as returned by get.
            bill.set("bebank", bank.get("bank"));
        }
    }
}
