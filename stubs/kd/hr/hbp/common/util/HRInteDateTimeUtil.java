// Stand-in for the HR base layer's date formatting by a field's display format.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRInteDateTimeUtil {
    private HRInteDateTimeUtil() {
    }

    /** A date field's value as the form shows it: date and time, or empty for none. */
    public static String formatDate(String entityNumber, String field, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
