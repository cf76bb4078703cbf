/*
 * Marks bills as voided: it loads only id and isinvalid for the given primary keys, sets the flag
 * on each bill found and saves them together. Ids that match no bill are ignored.
 */
package kd.fi.arapcommon.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据作废。
 */
public class ValidOperationServiceHelper {

    /**
     * 把这些单据标记为已作废（isinvalid）。
     */
    public static void invalid(String entity, Object[] pkIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,isinvalid", new QFilter[] {new QFilter("id", "in", pkIds)});
        for (DynamicObject bill : bills) {
            bill.set("isinvalid", Boolean.TRUE);
        }
        SaveServiceHelper.save(bills);
    }
}
