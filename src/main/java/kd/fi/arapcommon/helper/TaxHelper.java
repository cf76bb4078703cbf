/*
 * Appends a tax-change log row for each bill whose tax differs from the tax in its newest log row,
 * read by descending id. A bill with no log row yet always gets one.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据税额的变更日志。
 */
public class TaxHelper {

    /**
     * 单据税额（tax）与上次记下的不同时，记一条税额变更日志（ap_taxlog，应收为 ar_taxlog）。
     */
    public static void recordTaxLog(DynamicObject[] bills, boolean isAr) {
        String logEntity = isAr ? "ar_taxlog" : "ap_taxlog";
        for (DynamicObject bill : bills) {
            DynamicObjectCollection logs = QueryServiceHelper.query(logEntity, "id,tax",
                new QFilter[] {new QFilter("billid", "=", bill.getLong("id"))}, "id desc");
            // compareTo ignores scale, so 10.0 and 10.00 count as equal and write no log.
            if (!logs.isEmpty() && logs.get(0).getBigDecimal("tax").compareTo(bill.getBigDecimal("tax")) == 0) {
                continue;
            }
            DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType(logEntity));
            log.set("billid", bill.getLong("id"));
            log.set("billno", bill.getString("billno"));
            log.set("tax", bill.getBigDecimal("tax"));
            // changetime is the server time of the save, not a date taken from the bill.
            log.set("changetime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
    }
}
