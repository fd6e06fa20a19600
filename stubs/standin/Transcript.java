// Stand-in host: the transcript of visible effects that the runner prints.
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Transcript {
    private static final List<String> LINES = new ArrayList<>();

    private Transcript() {
    }

    public static void add(String line) {
        LINES.add(line);
    }

    public static List<String> lines() {
        return LINES;
    }

    public static void clear() {
        LINES.clear();
    }

    public static boolean contains(String part) {
        for (String line : LINES) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** A value as the transcript shows it. */
    public static String show(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object name = o.values().get("name");
            return "#" + o.getPkValue() + (name == null ? "" : " " + name);
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Collection) {
            List<String> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                out.add(o instanceof DynamicObject ? row((DynamicObject) o) : show(o));
            }
            return out.toString();
        }
        if (v instanceof kd.bos.dataentity.entity.LocaleString) {
            return v.toString();
        }
        if (v instanceof Map) {
            // a value handed on serialized (Base64) is shown as what it holds
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=')
                        .append(e.getValue() instanceof String && ((String) e.getValue()).startsWith("rO0AB") ? show(e.getValue()) : String.valueOf(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof String && ((String) v).startsWith("rO0AB")) {
            try {
                Object o = kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64((String) v);
                return "serialized " + (o instanceof DynamicObject ? row((DynamicObject) o) : show(o));
            } catch (IllegalStateException | IllegalArgumentException e) {
                return v.toString();
            }
        }
        if (v instanceof Object[]) {
            List<String> out = new ArrayList<>();
            for (Object o : (Object[]) v) {
                out.add(show(o));
            }
            return out.toString();
        }
        return v.toString();
    }

    /** A row with all its values. */
    public static String row(DynamicObject o) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append('=').append(show(e.getValue()));
        }
        return sb.append('}').toString();
    }
}
