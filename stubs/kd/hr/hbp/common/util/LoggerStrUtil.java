// Stand-in for the HR base layer's log text utilities.
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public final class LoggerStrUtil {
    private LoggerStrUtil() {
    }

    public static String qFilterToString(QFilter filter) {
        return filter == null ? "null" : filter.toString();
    }
}
