/*
 * Evaluates a QFilter against one in-memory data object without querying storage. judgeFilter
 * combines the filter's own condition with its nested filters, and-links binding tighter than
 * or-links. judgeSelf resolves the property path to every reachable value with getValues and tests
 * each through hit, which relies on compare, plain and isBlank. Negative operators are tested in
 * their positive form and the result is inverted per value.
 */
package kd.sihc.soecadm.business.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 过滤条件内存判断：不查库，判断一个数据包是否满足过滤条件（含嵌套的and、or条件，and优先于or）
 */
public final class JudgeFilterServiceHelper {

    private JudgeFilterServiceHelper() {
    }

    /**
     * 数据包是否满足过滤条件
     *
     * @param dataEntity 数据包
     * @param filter 过滤条件
     * @return 满足时为true；数据包或条件为空时为false
     */
    public static boolean judgeFilter(DynamicObject dataEntity, QFilter filter) {
        // Null input yields false even for an "is null" condition.
        if (dataEntity == null || filter == null) {
            return false;
        }
        boolean anyGroup = false;
        // group holds the and-chain being built, starting from the filter's own condition.
        boolean group = judgeSelf(dataEntity, filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            // Each nested filter is evaluated in full, including its own nests, before it is
            // combined.
            boolean nestResult = judgeFilter(dataEntity, nest.getFilter());
            if ("or".equalsIgnoreCase(nest.getOp())) {
                // An or-link closes the current and-chain into anyGroup and starts a new chain; A
                // and B or C thus gives (A and B) or C.
                anyGroup |= group;
                group = nestResult;
            } else {
                group &= nestResult;
            }
        }
        return anyGroup || group;
    }

    /**
     * 条件本身（不含嵌套条件）：属性路径取到的任一值满足即满足（分录任一行满足）
     */
    private static boolean judgeSelf(DynamicObject dataEntity, QFilter filter) {
        // The operator is trimmed and lowercased, so " IN " and "in" are treated alike.
        String cp = filter.getCP().trim().toLowerCase();
        // These five operators go to hit in their positive form, and judgeSelf inverts the
        // outcome.
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "is not null".equals(cp)
                || "not like".equals(cp);
        List<Object> values = getValues(dataEntity, filter.getProperty());
        // A path reaching no value counts as one null value, so "is null" holds and "is not null"
        // fails.
        if (values.isEmpty()) {
            values.add(null);
        }
        for (Object value : values) {
            // The first passing value decides: on an entry path "x = 5" holds if any row has 5,
            // and "x != 5" holds if any row differs from 5.
            if (hit(cp, value, filter.getValue()) != negative) {
                return true;
            }
        }
        return false;
    }

    /**
     * 比较符的肯定形式作用于一个值
     */
    private static boolean hit(String cp, Object value, Object target) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return compare(value, target) == 0;
            case ">":
                // A null value never satisfies an ordering operator.
                return value != null && compare(value, target) > 0;
            case ">=":
                return value != null && compare(value, target) >= 0;
            case "<":
                return value != null && compare(value, target) < 0;
            case "<=":
                return value != null && compare(value, target) <= 0;
            case "in":
            case "not in":
                // The target may be a collection, an object array, a long array or one value;
                // items turns each into a list.
                for (Object item : items(target)) {
                    if (compare(value, item) == 0) {
                        return true;
                    }
                }
                return false;
            case "is null":
            case "is not null":
                // Null, "", numeric zero, an empty collection and an object whose key is one of
                // these count as null; false becomes "0", which does not.
                return isBlank(plain(value));
            case "like":
            case "not like":
                // % becomes .* and _ becomes one character, and the match must cover the whole
                // value, so "ab%" matches "abc" but not "xabc".
                String pattern = String.valueOf(target).replace("%", ".*").replace("_", ".");
                // Objects are matched by primary key and booleans as "1" or "0".
                return value != null && String.valueOf(plain(value)).matches(pattern);
            default:
                // Any other operator aborts the whole evaluation with an exception.
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    /**
     * 属性路径（a.b.c）取到的全部值，经过分录时取每一行
     */
    private static List<Object> getValues(DynamicObject dataEntity, String property) {
        // Starts from the data object itself and walks one path segment at a time.
        List<Object> current = new ArrayList<>(Collections.singletonList(dataEntity));
        for (String name : property.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object obj : current) {
                // Values that are not data objects drop out before the next segment, so the path
                // yields nothing beyond them.
                if (!(obj instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject dynamicObject = (DynamicObject) obj;
                // The segment "id" reads the primary key rather than a property.
                Object value = "id".equals(name) ? dynamicObject.getPkValue() : dynamicObject.get(name);
                // A collection such as an entry fans out into its rows, so "entry.org" yields one
                // value per entry row.
                if (value instanceof Collection) {
                    next.addAll((Collection<?>) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    private static Collection<?> items(Object target) {
        if (target instanceof Collection) {
            return (Collection<?>) target;
        }
        if (target instanceof Object[]) {
            return Arrays.asList((Object[]) target);
        }
        // Primitive long arrays are boxed one element at a time, since they are not Object[].
        if (target instanceof long[]) {
            List<Object> out = new ArrayList<>();
            for (long item : (long[]) target) {
                out.add(item);
            }
            return out;
        }
        // Anything else, null included, becomes a one-element list.
        return Collections.singletonList(target);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            // With this, true equals a target of "1" or 1 in compare.
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static boolean isBlank(Object value) {
        // Any number whose long value is 0 counts as blank, as does an empty collection.
        return value == null || "".equals(value) || value instanceof Number && ((Number) value).longValue() == 0L
                || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    /**
     * 比较两个值：数值按大小，日期按先后，数据包按主键，空值与空串、0、空集合相等
     */
    private static int compare(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        // With a null side, both are equal only if both are blank, e.g. null and "" or null and 0;
        // otherwise the null side sorts first.
        if (a == null || b == null) {
            if (isBlank(a) && isBlank(b)) {
                return 0;
            }
            return a == null ? -1 : 1;
        }
        // Two dates compare by time.
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        // If either side is numeric both are compared as decimals, so 5 equals "5.0"; text that is
        // not a number falls back to string order.
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        // All other pairs compare as strings.
        return a.toString().compareTo(b.toString());
    }
}
