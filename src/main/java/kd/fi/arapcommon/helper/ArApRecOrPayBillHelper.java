/*
 * Edits each bill's prepayment entry in memory, dropping unlinked rows and sorting the rest by
 * date.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收付款单据的预付分录（preentry）处理。
 */
public class ArApRecOrPayBillHelper {

    /**
     * 去掉没有预付单据（y_billid）的空预付行。
     */
    public static void removeEmptyPreEntry(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection("preentry").removeIf(row -> row.getLong("y_billid") == 0L);
        }
    }

    /**
     * 预付行按日期（y_date）排序，序号随之重排。
     */
    public static void sortPreEntryByDate(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Shares ArApHelper.sortByDate, so rows without a date go last and seq restarts at 1.
            ArApHelper.sortByDate(bill.getDynamicObjectCollection("preentry"), "y_date");
        }
    }
}
