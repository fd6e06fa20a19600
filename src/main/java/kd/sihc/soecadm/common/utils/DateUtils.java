package kd.sihc.soecadm.common.utils;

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
}
