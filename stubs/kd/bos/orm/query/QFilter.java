// Stand-in for the platform's query filter, evaluated in memory by the stand-in database.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The nested filters; with true, the nests of the nests too. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> out = new ArrayList<>();
        for (QFilterNest n : nests) {
            out.add(n);
            if (recursive) {
                out.addAll(n.filter.getNests(true));
            }
        }
        return out;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return toString();
    }

    /** Evaluates this filter with its nests: AND binds tighter than OR, as in SQL. */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean any = false;
        boolean group = testSelf(resolver);
        for (QFilterNest n : nests) {
            boolean v = n.filter.test(resolver);
            if ("or".equals(n.op)) {
                any |= group;
                group = v;
            } else {
                group &= v;
            }
        }
        return any || group;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        if ("1".equals(property) && value != null) {
            return compare(1L, value) == 0 == "=".equals(cp);
        }
        List<Object> vs = resolver.apply(property);
        if (vs.isEmpty()) {
            vs = new ArrayList<>();
            vs.add(null);
        }
        boolean negative = cp.equals("!=") || cp.equals("<>") || cp.equals("not in") || cp.equals("is not null")
                || cp.equals("not like");
        for (Object v : vs) {
            if (hit(v) != negative) {
                return true;
            }
        }
        return false;
    }

    /** The positive form of the operator applied to one value. */
    private boolean hit(Object v) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return compare(v, value) == 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
            case "not in":
                for (Object x : items(value)) {
                    if (compare(v, x) == 0) {
                        return true;
                    }
                }
                return false;
            case "is null":
            case "is not null":
                return v == null || "".equals(v) || v instanceof Number && ((Number) v).longValue() == 0L;
            case "like":
            case "not like":
            case "ftlike":
                // The value is turned into a Java regular expression by replacing only % and _, so
                // any other regex character in it (a dot, brackets) acts as a regex token, unlike
                // SQL LIKE, where only % and _ are wildcards; ftlike is matched the same way as
                // like here.
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return v != null && String.valueOf(v).matches(pattern);
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> out = new ArrayList<>();
            for (long l : (long[]) value) {
                out.add(l);
            }
            return out;
        }
        return java.util.Collections.singletonList(value);
    }

    /** Compares two stored or filter values: numbers by value, objects by id, booleans as 1/0. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            }
            Object other = a == null ? b : a;
            boolean blank = "".equals(other) || other instanceof Number && ((Number) other).longValue() == 0L;
            return blank ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** A value as a filter expression writes it: 'text', numbers bare, (a,b) for lists. */
    private static String literal(Object v) {
        v = plain(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof java.util.Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) + "'";
        }
        if (v instanceof Collection || v instanceof Object[] || v instanceof long[]) {
            StringBuilder sb = new StringBuilder("(");
            for (Object x : items(v)) {
                sb.append(sb.length() > 1 ? "," : "").append(literal(x));
            }
            return sb.append(')').toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (cp.startsWith("is") ? "" : " " + literal(value)));
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }
}
