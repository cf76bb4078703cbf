/*
 * Looks up retention payable bills linked to a source bill through sourcebillid.
 */
package kd.fi.ap.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 财务应付质保金单的查询。
 */
public class FinapPremHelper {

    /**
     * 由源单转出、尚未被冲销的质保金应付单（ispremium，sourcebillid 为源单）。
     */
    public static List<DynamicObject> gettargetFinPrem(DynamicObject srcFinBill) {
        QFilter filter = new QFilter("sourcebillid", "=", srcFinBill.getLong("id"));
        filter.and("ispremium", "=", Boolean.TRUE).and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);
        // Only id is loaded; the result is a fixed-size list over the array, so adding or removing
        // throws, and it is empty when nothing matches.
        return Arrays.asList(BusinessDataServiceHelper.load("ap_finapbill", "id", filter.toArray()));
    }
}
