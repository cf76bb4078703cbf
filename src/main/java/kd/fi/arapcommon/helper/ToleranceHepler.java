/*
 * Finds the enabled tolerance scheme row for a control/contrast field pair in two lookups. It
 * first finds the enabled tolerance type that matches both entities and both fields. It then takes
 * the enabled scheme for the same entity pair and scans its entry rows for that type.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 容差方案的查找。容差类型 ap_tolerancetype：controller（控制单据）、contraster（比较单据）、controlitem（控制字段）、
 * contrastitem（比较字段）、enable；容差方案 ap_tolerancescheme：controller、contraster、enable，分录 entry 的每行
 * 为一个容差类型（e_tolerancetypeid）及其比较维度与方案行。
 */
public class ToleranceHepler {

    /**
     * 容差类型是否有启用的容差方案。
     */
    public static boolean haveToleranceScheme(String controlEntity, String contrastEntity, String controlField, String contrastField) {
        return getSchemeEntry(controlEntity, contrastEntity, controlField, contrastField) != null;
    }

    /**
     * 启用的容差方案中该容差类型的第一个分录行；容差类型未启用、没有启用的方案或方案中没有该类型时为 null。
     */
    public static DynamicObject getSchemeEntry(String controlEntity, String contrastEntity, String controlField, String contrastField) {
        DynamicObject type = QueryServiceHelper.queryOne("ap_tolerancetype", "id", new QFilter[] {
            new QFilter("controller", "=", controlEntity), new QFilter("contraster", "=", contrastEntity),
            new QFilter("controlitem", "=", controlField), new QFilter("contrastitem", "=", contrastField),
            new QFilter("enable", "=", Boolean.TRUE)});
        if (type == null) {
            return null;
        }
        // The scheme lookup uses only the entity pair, not the fields, so one scheme serves every
        // field pair of those two bills; the row for the wanted pair is picked below.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("ap_tolerancescheme", "id,entry", new QFilter[] {
            new QFilter("controller", "=", controlEntity), new QFilter("contraster", "=", contrastEntity),
            new QFilter("enable", "=", Boolean.TRUE)});
        if (scheme == null) {
            return null;
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection("entry")) {
            // The first row carrying the type wins, and later rows with the same type are ignored.
            if (row.getLong("e_tolerancetypeid.id") == type.getLong("id")) {
                return row;
            }
        }
        return null;
    }
}
