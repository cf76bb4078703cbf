/* Stand-in for the host platform: new ids, from the store's counter. */
package kd.bos.db;

import kd.bos.host.Store;

public class DB {

    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
