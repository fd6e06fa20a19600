/*
 * Joins text pieces in order with a full-width semicolon, dropping blank pieces, and is used
 * through one shared instance.
 */
package kd.sihc.soecadm.common.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 文本拼接：跳过空文本，以全角分号分隔
 */
public final class StringJoinUtils {

    private static final StringJoinUtils INSTANCE = new StringJoinUtils();

    private StringJoinUtils() {
    }

    public static StringJoinUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 按顺序拼接非空文本，如 {"不影响任免", null, "无问题"} 得 "不影响任免；无问题"
     *
     * @param strs 文本
     * @return 拼接结果，全为空时为空串
     */
    public String getJoinStr(String[] strs) {
        // Whitespace-only pieces are dropped too; when none remain, the joining collector gives an
        // empty string.
        return Arrays.stream(strs).filter(StringUtils::isNotBlank).collect(Collectors.joining("；"));
    }
}
