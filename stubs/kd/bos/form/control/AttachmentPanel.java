// Stand-in for the platform's attachment panel: the stored files of its view's record, the files
// uploaded and not yet saved, those bound only for display, and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> stored;
    private final List<Map<String, Object>> uploaded = new ArrayList<>();
    private List<Map<String, Object>> bound = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    /** The stored files of the view's record (none for a record not saved), read when the panel first needs them. */
    private List<Map<String, Object>> stored() {
        if (stored == null) {
            Object pk = getView().getModel().getDataEntity().getPkValue();
            stored = pk == null ? new ArrayList<>() : AttachmentServiceHelper.getAttachments(getView().getEntityId(), pk, getKey());
        }
        return stored;
    }

    /** The panel's files: the stored ones and those uploaded and not yet saved (not those bound only for display). */
    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> out = new ArrayList<>(stored());
        out.addAll(uploaded);
        return out;
    }

    /** The files the panel shows: those bound for display, the stored ones and those uploaded. */
    public List<Map<String, Object>> shown() {
        List<Map<String, Object>> out = new ArrayList<>(bound);
        out.addAll(getAttachmentData());
        return out;
    }

    /** A file uploaded into the panel. */
    public void upload(Map<String, Object> attachment) {
        uploaded.add(attachment);
    }

    /** Stores the uploaded files with the view's record, as saving it does; they are stored files then. */
    public void store() {
        if (!uploaded.isEmpty()) {
            AttachmentServiceHelper.upload(getView().getEntityId(), getView().getModel().getDataEntity().getPkValue(), getKey(), uploaded);
            uploaded.clear();
            stored = null;
        }
    }

    /** Removes a file (matched by its uid) and tells the listeners, handing it over as the client does. */
    public void remove(Map<String, Object> attachment) {
        for (List<Map<String, Object>> files : java.util.Arrays.asList(stored(), uploaded, bound)) {
            files.removeIf(a -> String.valueOf(a.get("uid")).equals(String.valueOf(attachment.get("uid"))));
        }
        UploadEvent e = new UploadEvent(this, new Object[] {new java.util.LinkedHashMap<>(attachment)});
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterRemove(e);
        }
    }

    /** Files shown in the panel for display only. */
    public void bindData(List<Map<String, Object>> data) {
        this.bound = new ArrayList<>(data);
    }

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }
}
