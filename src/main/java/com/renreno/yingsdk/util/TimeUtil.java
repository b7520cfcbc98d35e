/*
 * Tells whether two epoch-millisecond instants fall on the same calendar day in the given zone by
 * comparing year and day-of-year. For example, 23:30 and 00:10 the next day differ, though they
 * are only 40 minutes apart.
 */
package com.renreno.yingsdk.util;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtil {
    /**
     * 两个时间在该时区是否为同一天
     */
    public static boolean isSameDay(long millis1, long millis2, TimeZone zone) {
        Calendar c1 = Calendar.getInstance(zone);
        c1.setTimeInMillis(millis1);
        Calendar c2 = Calendar.getInstance(zone);
        c2.setTimeInMillis(millis2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
