package kd.sihc.soecadm.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * 当前日期时间
     *
     * @return 当前日期时间
     */
    public static Date getLocalDate() {
        return new Date();
    }

    /**
     * 按格式输出日期字符串
     *
     * @param date    日期
     * @param pattern 格式，如 yyyyMMdd
     * @return 日期字符串
     */
    public static String getLocalDateStr(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式解析日期字符串
     *
     * @param dateStr 日期字符串，如 1900-01-01
     * @param pattern 格式，如 yyyy-MM-dd
     * @return 日期；无法解析时为null
     */
    public static Date parseDate(String dateStr, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }
}
