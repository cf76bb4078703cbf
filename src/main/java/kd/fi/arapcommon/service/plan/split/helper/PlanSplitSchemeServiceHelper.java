/*
 * Supplies the bill fields that plan splitting reads and writes, and loads split schemes by id.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 付款计划拆分方案的服务。
 */
public class PlanSplitSchemeServiceHelper {

    /**
     * 付款计划拆分所需的单据字段：拆分维度与计划行字段。
     */
    public static Set<String> getNeedProperties(boolean isAr) {
        // A new ordered set is returned on each call, so callers can add their own fields without
        // affecting others.
        return new LinkedHashSet<>(Arrays.asList("org", "asstacttype", "asstact", "currency", "bizdate", "duedate",
            "paycond", "pricetaxtotal", "planentity.planduedate", "planentity.planpricetax", "planentity.unplansettleamt",
            "planentity.unplanlockamt"));
    }

    /**
     * 按 id 加载付款计划拆分方案（ap_plansplitscheme）。
     */
    public static DynamicObject[] getSchemesBySchemeIds(String entityName, List<Long> schemeIds) {
        // Loads the id and the entry rows that splitAndBuild uses; an id with no scheme is simply
        // absent from the result.
        return BusinessDataServiceHelper.load("ap_plansplitscheme", "id,entry", new QFilter[] {new QFilter("id", "in", schemeIds)});
    }
}
