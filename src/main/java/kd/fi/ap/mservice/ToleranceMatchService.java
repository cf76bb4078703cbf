/*
 * Both public methods load the scheme entry for one tolerance type and run check on each parameter
 * map; check picks a scheme row through matchRow and compares the difference with that row's
 * limit. getResultByToleranceType returns the exceeding parameter maps themselves, while
 * getAllResult groups the pk of every failing parameter by reason, including failtomatch. No state
 * is kept between calls.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.arapcommon.helper.ToleranceHepler;

/**
 * 容差匹配：按容差类型（控制单据、比较单据、控制字段、比较字段）取启用容差方案中该类型的分录行，为每个参数按比较维度
 * 选方案行，看控制值（controlvalue）与比较值（contrastvalue）的差异是否在方案行的容差内。
 * <p>
 * 分录行：e_tolerancedim 为比较维度（如 ",bos_org,bd_supplier"），e_dimensionmap 为 JSON {子分录字段: 维度 + "_pk"}。
 * 方案行（子分录 subentry）：维度字段存逗号分隔的 id，未配置 id 的维度不限；参数的维度值为 id（null 或 0 为无，只配上
 * 未配置该维度的行）或 id 列表（物料分组，有一个在配置中即可）。第一个配上的方案行有效：控制值高出比较值不超过
 * upperlimit、低出不超过 lowerlimit 为容差内；isratio 时上下限为比较值绝对值的百分比，按参数 precision 四舍五入。
 */
public class ToleranceMatchService {

    /**
     * Reason codes returned by check and used as keys by getAllResult; null from check means
     * within tolerance.
     */
    private static final String FAILTOMATCH = "failtomatch";
    private static final String OVERUPPERLIMIT = "overupperlimit";
    private static final String OVERLOWERLIMIT = "overlowerlimit";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 配上方案行且超出容差的参数；没有配上方案行的参数不在其中。
     */
    public List<Map<String, Object>> getResultByToleranceType(String controlEntity, String contrastEntity, String controlField,
                                                              String contrastField, List<Map<String, Object>> params) {
        // With no scheme entry every parameter is failtomatch, so this method returns an empty
        // list.
        DynamicObject schemeEntry = ToleranceHepler.getSchemeEntry(controlEntity, contrastEntity, controlField, contrastField);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> param : params) {
            String reason = check(schemeEntry, param);
            if (reason != null && !FAILTOMATCH.equals(reason)) {
                result.add(param);
            }
        }
        return result;
    }

    /**
     * 未通过的原因 → 参数 pk 的列表：failtomatch（没有配上方案行）、overupperlimit、overlowerlimit；容差内的不在其中。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getAllResult(String controlEntity, String contrastEntity, String controlField,
                                            String contrastField, List<Map<String, Object>> params) {
        DynamicObject schemeEntry = ToleranceHepler.getSchemeEntry(controlEntity, contrastEntity, controlField, contrastField);
        Map<String, Object> result = new HashMap<>();
        for (Map<String, Object> param : params) {
            String reason = check(schemeEntry, param);
            if (reason != null) {
                ((List<Object>) result.computeIfAbsent(reason, k -> new ArrayList<>())).add(param.get("pk"));
            }
        }
        return result;
    }

    private String check(DynamicObject schemeEntry, Map<String, Object> param) {
        DynamicObject row = schemeEntry == null ? null : matchRow(schemeEntry, param);
        if (row == null) {
            return FAILTOMATCH;
        }
        BigDecimal contrast = (BigDecimal) param.get("contrastvalue");
        BigDecimal diff = ((BigDecimal) param.get("controlvalue")).subtract(contrast);
        // A positive difference uses upperlimit; zero or negative uses lowerlimit, so a zero
        // difference passes whenever that limit is not negative.
        BigDecimal limit = row.getBigDecimal(diff.signum() > 0 ? "upperlimit" : "lowerlimit");
        if (row.getBoolean("isratio")) {
            // e.g. contrast 200 and limit 5 give 200 × 5 / 100 = 10; control 212 then differs by
            // 12 > 10, giving overupperlimit. Division by 100 always terminates, and precision 0
            // would round 10.5 to 11.
            limit = contrast.abs().multiply(limit).divide(HUNDRED);
            Object precision = param.get("precision");
            if (precision != null) {
                limit = limit.setScale(((Number) precision).intValue(), RoundingMode.HALF_UP);
            }
        }
        // Inclusive: a difference equal to the limit passes.
        if (diff.abs().compareTo(limit) <= 0) {
            return null;
        }
        return diff.signum() > 0 ? OVERUPPERLIMIT : OVERLOWERLIMIT;
    }

    @SuppressWarnings("unchecked")
    private DynamicObject matchRow(DynamicObject schemeEntry, Map<String, Object> param) {
        // Inverts the dimension map to dimension → subentry field; e.g. {"e_org": "bos_org_pk"}
        // gives bos_org → e_org. Values not ending in _pk are ignored.
        Map<String, String> fields = new HashMap<>();
        String dimensionMap = schemeEntry.getString("e_dimensionmap");
        if (!dimensionMap.isEmpty()) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) SerializationUtils.fromJsonString(dimensionMap, Map.class)).entrySet()) {
                String dim = String.valueOf(e.getValue());
                if (dim.endsWith("_pk")) {
                    fields.put(dim.substring(0, dim.length() - 3), e.getKey());
                }
            }
        }
        for (DynamicObject row : schemeEntry.getDynamicObjectCollection("subentry")) {
            boolean matched = true;
            // Splitting ",bos_org,bd_supplier" gives an empty first name; it and any dimension
            // without a mapped field are not checked.
            for (String dim : schemeEntry.getString("e_tolerancedim").split(",")) {
                String field = fields.get(dim);
                if (field != null && !matches(row.getString(field), param.get(dim))) {
                    matched = false;
                    break;
                }
            }
            // Rows are tried in order and the first full match wins, so row order decides between
            // overlapping rows.
            if (matched) {
                return row;
            }
        }
        return null;
    }

    private static boolean matches(String configured, Object value) {
        Set<Long> ids = new HashSet<>();
        for (String id : configured.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        // A blank or all-comma configuration leaves the dimension unrestricted.
        if (ids.isEmpty()) {
            return true;
        }
        // For a collection one matching element is enough; an empty collection fails against a
        // configured dimension.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (ids.contains(toLong(item))) {
                    return true;
                }
            }
            return false;
        }
        // null and non-numeric values never match, and 0 matches only if 0 is configured, so they
        // pass only rows that leave the dimension empty.
        return ids.contains(toLong(value));
    }

    private static Long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}
