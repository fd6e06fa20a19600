// Stand-in host: the form registry (designs) read from forms.json on the class path.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Each key of forms.json is a form, bill, list or plain entity:
 * kind (form, bill, report, entity), name, entity (the entity a form edits, when not its own key),
 * plugins (class names), list (list plug-in class names), columns (a list's column keys),
 * operationColumn (the operation keys of a list's operation column),
 * operationColumns (entry -> its grid's operation columns, column key -> operation keys),
 * fields (field -> type: text, localetext, int, long, decimal, date, bool, password, a referenced entity,
 * or multi:entity for several), report data plug-in (data),
 * rows (the entity whose rows a list over another entity shows),
 * paramFilters (a list's field -> custom parameter: only rows whose field equals the page's parameter),
 * noRows (a list's operations that run with no row ticked, besides new, refresh and close),
 * entries (entry -> its fields), controls (key -> control class), defaults (field -> value of a new record),
 * ops (operation -> save, delete, record, or newentry / deleteentry on an entry, or {type, name, perm, entry}),
 * mainOrg (a bill's main-org field),
 * import (entry import plug-in class names).
 */
public final class Registry {
    private static JSONObject forms;
    private static final Map<String, Map<String, String>> FIELDS = new ConcurrentHashMap<>();

    private Registry() {
    }

    private static synchronized JSONObject forms() {
        if (forms == null) {
            try (InputStream in = Registry.class.getResourceAsStream("/forms.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                forms = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (Exception e) {
                throw new IllegalStateException("forms.json not readable", e);
            }
        }
        return forms;
    }

    public static JSONObject form(String formId) {
        JSONObject def = formId == null ? null : forms().getJSONObject(formId);
        return def == null ? new JSONObject() : def;
    }

    public static boolean has(String formId) {
        return formId != null && forms().containsKey(formId);
    }

    /** The entity a form edits: its "entity" key (a form over another form's entity), else the form id. */
    public static String entity(String formId) {
        String entity = form(formId).getString("entity");
        return entity == null ? formId : entity;
    }

    public static String kind(String formId) {
        String kind = form(formId).getString("kind");
        return kind == null ? "form" : kind;
    }

    public static List<String> plugins(String formId, boolean list) {
        JSONArray names = form(formId).getJSONArray(list ? "list" : "plugins");
        return names == null ? Collections.<String>emptyList() : names.toJavaList(String.class);
    }

    /** Whether a list operation works on ticked rows: not new, refresh, close, nor those its design lists under noRows. */
    public static boolean needsRows(String listId, String opKey) {
        JSONArray noRows = form(listId).getJSONArray("noRows");
        return !Arrays.asList("new", "refresh", "close").contains(opKey) && (noRows == null || !noRows.contains(opKey));
    }

    /** Fields of an entity or of an entry (entries are looked up by name across all forms), read once. */
    public static Map<String, String> fieldsOf(String entity) {
        return FIELDS.computeIfAbsent(entity, k -> Collections.unmodifiableMap(readFields(k)));
    }

    private static Map<String, String> readFields(String entity) {
        Map<String, String> out = new LinkedHashMap<>();
        JSONObject def = forms().getJSONObject(entity);
        if (def != null && def.getJSONObject("fields") != null) {
            for (Map.Entry<String, Object> e : def.getJSONObject("fields").entrySet()) {
                out.put(e.getKey(), String.valueOf(e.getValue()));
            }
            return out;
        }
        // An entry name (such as entryentity) may recur in several forms: its fields are those of all.
        for (Object form : forms().values()) {
            JSONObject entries = ((JSONObject) form).getJSONObject("entries");
            if (entries != null && entries.containsKey(entity)) {
                for (Map.Entry<String, Object> e : entries.getJSONObject(entity).entrySet()) {
                    out.putIfAbsent(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        return out;
    }

    public static List<String> entries(String entity) {
        JSONObject entries = form(entity).getJSONObject("entries");
        return entries == null ? new ArrayList<String>() : new ArrayList<>(entries.keySet());
    }

    public static boolean isEntry(String entity, String name) {
        JSONObject entries = form(entity).getJSONObject("entries");
        return entries != null && entries.containsKey(name);
    }

    /** The entry of an entity that holds a field, or null for a head field. */
    public static String entryOf(String entity, String field) {
        JSONObject entries = form(entity).getJSONObject("entries");
        JSONObject fields = form(entity).getJSONObject("fields");
        if (entries != null && (fields == null || !fields.containsKey(field))) {
            for (String entry : entries.keySet()) {
                if (entries.getJSONObject(entry).containsKey(field)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** What holds a field of an entity: the entry it sits in, else the entity itself. */
    public static String owner(String entity, String field) {
        String entry = entryOf(entity, field);
        return entry == null ? entity : entry;
    }

    public static String fieldType(String entity, String field) {
        return fieldsOf(entity).get(field);
    }

    /** The entity a reference field points to, or null. */
    public static String refEntity(String entity, String field) {
        String type = fieldType(entity, field);
        return type != null && type.contains("_") ? type.replace("multi:", "") : null;
    }

    /** Whether a field holds several referenced objects (type "multi:entity"). */
    public static boolean isMulti(String entity, String field) {
        String type = fieldType(entity, field);
        return type != null && type.startsWith("multi:");
    }

    public static String control(String formId, String key) {
        JSONObject controls = form(formId).getJSONObject("controls");
        return controls == null ? null : controls.getString(key);
    }

    /** An operation's design: {type, name, perm, entry}, or just its type as a string. */
    private static JSONObject op(String entity, String opKey) {
        JSONObject ops = form(entity).getJSONObject("ops");
        Object op = ops == null ? null : ops.get(opKey);
        if (op instanceof JSONObject) {
            return (JSONObject) op;
        }
        JSONObject out = new JSONObject();
        if (op != null) {
            out.put("type", op);
        }
        return out;
    }

    public static String opName(String entity, String opKey) {
        String name = op(entity, opKey).getString("name");
        return name == null ? opKey : name;
    }

    public static String opPermission(String entity, String opKey) {
        return op(entity, opKey).getString("perm");
    }

    /** The entry an entry operation (newentry, deleteentry) works on. */
    public static String opEntry(String entity, String opKey) {
        return op(entity, opKey).getString("entry");
    }

    /** What an operation does to the database: save, delete or record. */
    public static String opType(String entity, String opKey) {
        JSONObject op = op(entity, opKey);
        if (op.containsKey("type")) {
            return op.getString("type");
        }
        switch (opKey) {
            case "save":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
            case "submiteffect":
                return "save";
            case "delete":
                return "delete";
            default:
                return "record";
        }
    }
}
