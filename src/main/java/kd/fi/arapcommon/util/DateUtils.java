package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。
 */
public class DateUtils {

    /**
     * 按天比较两个日期，忽略时间部分。
     */
    public static int compareTo(Date a, Date b) {
        return Long.compare(dayOf(a), dayOf(b));
    }

    private static long dayOf(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
    }
}
