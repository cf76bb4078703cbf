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

    /**
     * 日期 d 之后 days 天（days 为负时向前）。
     */
    public static Date getNextDay(Date d, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static long dayOf(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
    }
}
