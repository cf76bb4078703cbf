/*
 * Fills an empty book date on save from the business date, raised to the start of the org's
 * current AR or AP period when the business date is earlier or missing.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据的记账日期。
 */
public class BookDateHelper {

    /**
     * 保存时未填记账日期（bookdate）的单据取业务日期；业务日期早于组织应付当前期间的开始日期时取该开始日期。
     */
    public static void billSavesetBookDate(DynamicObject[] bills, boolean isAr) {
        for (DynamicObject bill : bills) {
            if (bill.getDate("bookdate") != null) {
                continue;
            }
            Date bookDate = bill.getDate("bizdate");
            Object periodId = new InitHelper(bill.getLong("org.id"), isAr ? "ar_init" : "ap_init").getCurperiodId();
            DynamicObject period = periodId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
            Date beginDate = period == null ? null : period.getDate("begindate");
            // Example: bizdate 3 May with a current period beginning 1 June gives 1 June. With no
            // period found, bizdate is kept even if it is null.
            if (beginDate != null && (bookDate == null || bookDate.before(beginDate))) {
                bookDate = beginDate;
            }
            bill.set("bookdate", bookDate);
        }
    }
}
