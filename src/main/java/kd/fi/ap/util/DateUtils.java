package kd.fi.ap.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 应付日期工具。
 */
public class DateUtils {

    /**
     * 日期 d 之前 days 天。
     */
    public static Date getLastDay(Date d, int days) {
        return getNextDay(d, -days);
    }

    /**
     * 日期 d 之后 days 天。
     */
    public static Date getNextDay(Date d, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
}
