// Stand-in for the sibling base-service app's date utilities.
package kd.sihc.soebs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    /** Whether the first date's day lies before the second's (time of day ignored). */
    public static boolean comepareDayDate(Date first, Date second) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return day.format(first).compareTo(day.format(second)) < 0;
    }
}
