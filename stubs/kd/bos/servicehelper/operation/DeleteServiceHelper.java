/* Stand-in for the host platform: deletes records from the in-memory store by filter. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Store.find(entityName, filters)) {
            Store.delete(entityName, record.getPkValue());
            count++;
        }
        return count;
    }
}
