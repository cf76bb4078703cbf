/* Stand-in for the host platform: flat queries over the in-memory store. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Answers every query, and exists, from the in-memory Store instead of the platform's database;
 * queryDataSet ignores its algoKey argument.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<DynamicObject> rows = Store.query(entityName, selectFields, filters, orderBys);
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName));
        result.addAll(rows);
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(Store.query(entityName, selectFields, filters, orderBys));
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.get(entityName, pk) != null;
    }
}
