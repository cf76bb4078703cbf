/*
 * Stand-in for the host platform's AR/AP conversion extension: the payment plan of a bill. Here one
 * row, due on the bill's due date (or the terms date), for the bill's total.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FinPlanRowService {

    public Date getTermsDate(DynamicObject bill) {
        Date date = bill.getDate("duedate");
        return date != null ? date : bill.getDate("bizdate");
    }

    public List<PlanRow> calculatePlanRows(DynamicObject bill, Date termsDate) {
        return Collections.singletonList(new PlanRow(termsDate, bill.getBigDecimal("pricetaxtotal")));
    }
}
