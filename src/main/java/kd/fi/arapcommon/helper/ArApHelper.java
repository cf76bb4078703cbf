package kd.fi.arapcommon.helper;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收应付的公共工具。
 */
public class ArApHelper {

    /**
     * 实体在该组织下是否有编码规则（bos_coderule：bizobject 为实体，org 为该组织或不限组织）。
     */
    public static boolean isExistNumberRule(String entity, long billId, String orgId) {
        QFilter filter = new QFilter("bizobject", "=", entity);
        filter.and(new QFilter("org", "in", Arrays.asList(0L, Long.valueOf(orgId))));
        return !QueryServiceHelper.query("bos_coderule", "id", filter.toArray()).isEmpty();
    }
}
