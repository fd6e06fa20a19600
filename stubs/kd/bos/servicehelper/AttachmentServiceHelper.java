// Stand-in for the platform's attachment service: attachments are rows of the bos_attachment table
// keyed by entity, bill id (finterid) and panel key (fattachmentpanel) with their stored file paths
// (url); they are handed back with download addresses carrying path=<encoded stored path>.
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Db;
import standin.Transcript;

public final class AttachmentServiceHelper {
    private static final String TABLE = "bos_attachment";

    private AttachmentServiceHelper() {
    }

    private static QFilter[] of(String entity, Object billId) {
        return new QFilter[] {new QFilter("entity", "=", entity), new QFilter("finterid", "=", Long.valueOf(billId.toString()))};
    }

    /** Moves a temporary file to the file service; the stored path. */
    public static String saveTempToFileService(String tempUrl, String appId, String entity, Object billId, String name) {
        return appId + "/" + entity + "/" + billId + "/" + name;
    }

    /** Stores the files as attachments of a bill's panel. */
    public static void upload(String entity, Object billId, String panelKey, List<Map<String, Object>> files) {
        for (Map<String, Object> file : files) {
            DynamicObject row = new DynamicObject(TABLE);
            row.set("entity", entity);
            row.set("finterid", Long.valueOf(billId.toString()));
            row.set("fattachmentpanel", panelKey);
            row.set("name", file.get("name"));
            row.set("url", file.get("url"));
            row.set("uid", file.get("uid"));
            Db.save(TABLE, row);
        }
        Transcript.add("attachments uploaded to " + entity + " #" + billId + " " + panelKey + ": " + files.size());
    }

    /** The attachments of a bill's panel. */
    public static List<Map<String, Object>> getAttachments(String entity, Object billId, String panelKey) {
        return getAttachments(entity, billId, panelKey, false);
    }

    /** The download address of a stored file. */
    private static String downloadUrl(Object path) {
        try {
            return path == null ? null : "/attach/download.do?path=" + URLEncoder.encode(path.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The attachments of a bill's panel, each as {uid, attPkId, name, url (its download address)}. */
    public static List<Map<String, Object>> getAttachments(String entity, Object billId, String panelKey, boolean withTempUrl) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : Db.load(TABLE, of(entity, billId), null)) {
            if (panelKey.equals(row.getString("fattachmentpanel"))) {
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("uid", row.get("uid"));
                file.put("attPkId", row.getPkValue());
                file.put("name", row.get("name"));
                file.put("url", downloadUrl(row.get("url")));
                out.add(file);
            }
        }
        return out;
    }

    /** The attachments of several bills' panel, by bill id as text. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String entity, Object[] billIds, String panelKey, boolean withTempUrl) {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (Object billId : billIds) {
            out.put(String.valueOf(billId), getAttachments(entity, billId, panelKey, withTempUrl));
        }
        return out;
    }

    /** Removes one attachment of a bill by its uid. */
    public static void remove(String entity, Object billId, Object uid) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Db.load(TABLE, of(entity, billId), null)) {
            if (String.valueOf(uid).equals(row.getString("uid"))) {
                ids.add(row.getPkValue());
            }
        }
        Db.delete(TABLE, ids);
    }
}
