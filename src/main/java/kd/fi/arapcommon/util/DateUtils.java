/*
 * Date helpers built on a Calendar in the default time zone. They compare dates by calendar day,
 * shift a date by whole days, set a time to the start or end of its day, and parse text by
 * pattern, where a parse failure becomes an IllegalArgumentException.
 */
package kd.fi.arapcommon.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
        // Compares the year*1000 + day-of-year keys from dayOf, so any two times on the same
        // calendar day compare as equal.
        return Long.compare(dayOf(a), dayOf(b));
    }

    /**
     * 日期 d 之后 days 天（days 为负时向前）。
     */
    public static Date getNextDay(Date d, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Calendar.add carries over into month and year, so 31 January plus 1 day gives 1
        // February.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /**
     * 日期 d 当天的开始（startOfDay 为 true，00:00:00.000）或结束（23:59:59.999）。
     */
    public static Date getDataFormat(Date d, boolean startOfDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, startOfDay ? 0 : 23);
        c.set(Calendar.MINUTE, startOfDay ? 0 : 59);
        c.set(Calendar.SECOND, startOfDay ? 0 : 59);
        c.set(Calendar.MILLISECOND, startOfDay ? 0 : 999);
        return c.getTime();
    }

    /**
     * 按格式 pattern 解析日期文本。
     */
    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // Wraps the checked ParseException so callers need no throws clause; a new
            // SimpleDateFormat is lenient by default, so some out-of-range fields are rolled over
            // rather than rejected.
            throw new IllegalArgumentException(e);
        }
    }

    private static long dayOf(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Day of year is at most 366, so multiplying the year by 1000 keeps the years apart and in
        // order: 2024-12-31 gives 2024366, which is below 2025001 for 2025-01-01.
        return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
    }
}
