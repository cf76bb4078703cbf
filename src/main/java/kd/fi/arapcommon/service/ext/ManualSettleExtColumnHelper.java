/*
 * Returns the names of the manual settlement list's ten spare columns, extfield1 through
 * extfield10, in order, as a new list on each call.
 */
package kd.fi.arapcommon.service.ext;

import java.util.ArrayList;
import java.util.List;

/**
 * 手工结算列表的扩展显示列：列表预留的扩展字段 extfield1 … extfield10。
 */
public class ManualSettleExtColumnHelper {
    private static final int EXT_COLUMN_COUNT = 10;

    public static List<String> getAllExtColumns() {
        List<String> columns = new ArrayList<>(EXT_COLUMN_COUNT);
        for (int i = 1; i <= EXT_COLUMN_COUNT; i++) {
            columns.add("extfield" + i);
        }
        return columns;
    }
}
