/*
 * Replacement for the cost application's service ("fi","cal","CalCostAdjustDeleteService"): deletes the
 * cost-adjustment bills (cal_costadjustbill records, srcbillid = the bill whose estimated cost they
 * adjust) of the given bills from the store.
 */
package kd.fi.cal;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CalCostAdjustDeleteService {

    public void deleteCostAdjust(Set<Long> billIds) {
        for (DynamicObject adjust : Store.find("cal_costadjustbill", new QFilter[] {new QFilter("srcbillid", "in", billIds)})) {
            Store.delete("cal_costadjustbill", adjust.getPkValue());
        }
    }
}
