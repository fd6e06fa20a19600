// Stand-in host: the in-memory database, tables of DynamicObject keyed by entity number.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Db {
    /**
     * Tables live only in this process's static maps, keyed by entity number and then by id;
     * unlike the platform's database, nothing persists beyond the run, and reset empties every
     * table.
     */
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, String> SNAPSHOT = new LinkedHashMap<>();
    /**
     * Ids come from one counter that starts at 1,000,000 and is shared by every table and by entry
     * rows, rather than from the platform's id generator; reset sets it back to that start.
     */
    private static long nextId = 1_000_000L;

    private Db() {
    }

    public static void reset() {
        TABLES.clear();
        SNAPSHOT.clear();
        nextId = 1_000_000L;
    }

    /** The next free id, for a row made before it is saved. */
    public static long newId() {
        return nextId++;
    }

    /** Loads entity -> rows, and remembers them so that changes can be listed. */
    public static void load(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject o = fromJson(entity, (JSONObject) row);
                store(entity, o);
                SNAPSHOT.put(entity + "#" + o.getPkValue(), Transcript.row(o));
            }
        }
    }

    public static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject o = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            o.set(e.getKey(), value(entity, e.getKey(), e.getValue()));
        }
        return o;
    }

    /** A scenario value as the platform holds it: objects, entries, dates, Long ids, decimals. */
    public static Object value(String entity, String field, Object v) {
        String type = entity == null ? null : Registry.fieldType(entity, field);
        if (v instanceof JSONObject) {
            String ref = entity == null ? null : Registry.refEntity(entity, field);
            return fromJson(ref == null ? field : ref, (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            if (!arr.isEmpty() && arr.get(0) instanceof JSONObject || entity != null && Registry.isEntry(entity, field)) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(field), null);
                for (Object r : arr) {
                    rows.add(fromJson(field, (JSONObject) r));
                }
                return rows;
            }
            List<Object> out = new ArrayList<>();
            for (Object x : arr) {
                out.add(value(null, null, x));
            }
            return out;
        }
        if (v instanceof Integer || v instanceof Long) {
            return "int".equals(type) ? (Object) ((Number) v).intValue() : (Object) ((Number) v).longValue();
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof String) {
            String s = (String) v;
            if ("localetext".equals(type)) {
                return new OrmLocaleValue(s);
            }
            // Any scenario string shaped like yyyy-MM-dd or yyyy-MM-dd HH:mm:ss becomes a Date,
            // even for a text field, where the platform would hold the text itself.
            Date d = date(s);
            return d == null ? s : d;
        }
        return v;
    }

    public static Date date(String s) {
        try {
            if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(s);
            }
            if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
            }
        } catch (ParseException e) {
            return null;
        }
        return null;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void ensureId(DynamicObject o) {
        if (o.getPkValue() == null || Long.valueOf(0L).equals(o.getPkValue())) {
            o.setPkValue(nextId++);
        }
    }

    private static void assignRowIds(DynamicObject o) {
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    ensureId(row);
                }
            }
        }
    }

    private static void store(String entity, DynamicObject o) {
        ensureId(o);
        assignRowIds(o);
        table(entity).put(((Number) o.getPkValue()).longValue(), o);
    }

    /** Saves copies of the objects; objects without an id get the next free one. */
    public static void save(String entity, DynamicObject... objs) {
        for (DynamicObject o : objs) {
            ensureId(o);
            store(entity, copy(o));
            assignRowIds(o);
        }
    }

    public static void delete(String entity, Collection<?> ids) {
        for (Object id : ids) {
            table(entity).remove(((Number) id).longValue());
        }
    }

    /** The live rows of a table (for tests and the runner's listing). */
    public static List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** The row with a primary key given in any form (number or text), or null. */
    public static DynamicObject findByPk(String entity, Object pk) {
        return pk == null ? null : find(entity, Long.parseLong(pk.toString()));
    }

    public static DynamicObject find(String entity, long id) {
        DynamicObject o = table(entity).get(id);
        return o == null ? null : copy(o);
    }

    public static DynamicObject copy(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDataEntityType());
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject r : src) {
                    DynamicObject rc = copy(r);
                    rc.setParent(c);
                    rows.add(rc);
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v);
            } else if (v instanceof LocaleString) {
                v = new OrmLocaleValue(v.toString());
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.values().put(e.getKey(), v);
        }
        return c;
    }

    /** All values a dotted path reaches from an object, fanning out over entry rows. */
    public static List<Object> values(Object start, String path) {
        List<Object> cur = Collections.singletonList(start);
        for (String seg : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object c : cur) {
                if (!(c instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject o = (DynamicObject) c;
                Object v = "id".equals(seg) ? o.getPkValue() : o.get(seg);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            cur = next;
        }
        return cur;
    }

    private static boolean matches(QFilter[] filters, Function<String, List<Object>> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Copies of the whole objects that pass the filters, in the given order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            DynamicObject c = copy(o);
            if (matches(filters, p -> values(c, p))) {
                out.add(c);
            }
        }
        sort(out, orderBy, (o, p) -> first(values(o, p)));
        return out;
    }

    /** A field list's {path, key} pairs: the key is the alias ("path alias" or "path as alias") or the path. */
    public static List<String[]> fieldSpecs(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String spec : (selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields).split(",")) {
            String[] parts = spec.trim().split("(?i)\\s+as\\s+|\\s+");
            String path = parts[0].trim();
            fields.add(new String[] {path, parts.length > 1 ? parts[1].trim() : path});
        }
        return fields;
    }

    /**
     * Flat rows keyed by the field list as written or by alias ("path alias" or "path as alias"); one
     * per entry row when a field crosses an entry.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = fieldSpecs(selectFields);
        String fanEntry = null;
        for (String[] field : fields) {
            String path = field[0];
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : null;
            if (fanEntry == null && head != null && Registry.isEntry(entity, head)) {
                fanEntry = head;
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        // Rows are filtered in memory over full copies of every stored object, and the fan-out
        // covers only the first entry named by a dotted field.
        for (DynamicObject o : load(entity, null, null)) {
            List<DynamicObject> entryRows = fanEntry == null ? Collections.<DynamicObject>singletonList(null)
                    : o.getDynamicObjectCollection(fanEntry);
            for (DynamicObject r : entryRows) {
                final String e = fanEntry;
                Function<String, List<Object>> resolver = p -> r != null && p.startsWith(e + ".")
                        ? values(r, p.substring(e.length() + 1)) : values(o, p);
                if (!matches(filters, resolver)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(entity);
                for (String[] f : fields) {
                    Object v = first(resolver.apply(f[0]));
                    flat.values().put(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                out.add(flat);
            }
        }
        sort(out, orderBy, (o, p) -> o.values().get(p));
        if (top > 0 && out.size() > top) {
            out = out.subList(0, top);
        }
        return new DynamicObjectCollection(new DynamicObjectType(entity), null, out);
    }

    private static Object first(List<Object> vs) {
        return vs.isEmpty() ? null : vs.get(0);
    }

    private static void sort(List<DynamicObject> rows, String orderBy, java.util.function.BiFunction<DynamicObject, String, Object> get) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        rows.sort(order(orderBy.split(","), get));
    }

    /** The order of "field" or "field desc" specs, the first spec first; null for no specs. */
    public static <T> Comparator<T> order(String[] specs, java.util.function.BiFunction<T, String, Object> get) {
        Comparator<T> cmp = null;
        for (String spec : specs) {
            String[] parts = spec.trim().split("\\s+");
            Comparator<T> c = (a, b) -> QFilter.compare(get.apply(a, parts[0]), get.apply(b, parts[0]));
            c = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp;
    }

    /** The rows that differ from what the scenario loaded, as the runner lists them. */
    public static List<String> changes() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> t : TABLES.entrySet()) {
            for (DynamicObject o : t.getValue().values()) {
                String now = Transcript.row(o);
                String before = SNAPSHOT.get(t.getKey() + "#" + o.getPkValue());
                if (!now.equals(before)) {
                    out.add((before == null ? "added " : "changed ") + t.getKey() + " " + now);
                }
            }
        }
        for (String key : SNAPSHOT.keySet()) {
            String[] parts = key.split("#");
            if (!table(parts[0]).containsKey(Long.valueOf(parts[1]))) {
                out.add("deleted " + parts[0] + " #" + parts[1]);
            }
        }
        return out;
    }

    public static List<Object> ids(Collection<DynamicObject> objs) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject o : objs) {
            out.add(o.getPkValue());
        }
        return out;
    }
}
