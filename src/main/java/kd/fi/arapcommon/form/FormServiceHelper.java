/*
 * Fills a caller-owned map from material id to its allowed unit ids. For each material in the
 * entries that is not yet in the map, it queries the material's base unit and its multi-unit rows.
 */
package kd.fi.arapcommon.form;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表单数据的公共处理。
 */
public class FormServiceHelper {

    /**
     * 为分录中尚未登记的物料登记其可用计量单位：物料的基本单位，加上其多计量单位（bd_multimeasureunit）。
     */
    public static void checkMeasureUnitRange(DynamicObjectCollection entries, String materialKey, Map<Long, Set<Long>> measureUnitIds) {
        for (DynamicObject row : entries) {
            DynamicObject material = row.getDynamicObject(materialKey);
            // Rows without a material, and materials already in the map, are skipped, so a
            // material is queried once even when many rows use it.
            if (material == null || measureUnitIds.containsKey(material.getLong("id"))) {
                continue;
            }
            long materialId = material.getLong("id");
            Set<Long> unitIds = new HashSet<>();
            DynamicObject stored = QueryServiceHelper.queryOne("bd_material", "baseunit", new QFilter[] {new QFilter("id", "=", materialId)});
            // A base unit id of 0 is treated as unset and left out. The set drops any multi-unit
            // that equals the base unit.
            if (stored != null && stored.getLong("baseunit") != 0L) {
                unitIds.add(stored.getLong("baseunit"));
            }
            for (DynamicObject unit : QueryServiceHelper.query("bd_multimeasureunit", "measureunitid",
                new QFilter[] {new QFilter("materialid", "=", materialId)})) {
                unitIds.add(unit.getLong("measureunitid"));
            }
            measureUnitIds.put(materialId, unitIds);
        }
    }
}
