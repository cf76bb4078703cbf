package kd.fi.arapcommon.service.plan.split.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 付款计划拆分方案的服务。
 */
public class PlanSplitSchemeServiceHelper {

    /**
     * 付款计划拆分所需的单据字段：拆分维度与计划行字段。
     */
    public static Set<String> getNeedProperties(boolean isAr) {
        return new LinkedHashSet<>(Arrays.asList("org", "asstacttype", "asstact", "currency", "bizdate", "duedate",
            "paycond", "pricetaxtotal", "planentity.planduedate", "planentity.planpricetax", "planentity.unplansettleamt",
            "planentity.unplanlockamt"));
    }
}
