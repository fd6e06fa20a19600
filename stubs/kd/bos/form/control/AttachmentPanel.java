// Stand-in for the platform's attachment panel: the files it shows and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    /** The files the panel holds now (uploaded and not yet saved, or bound). */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachmentData);
    }

    /** A file uploaded into the panel. */
    public void upload(Map<String, Object> attachment) {
        attachmentData.add(attachment);
    }

    /** Removes a file (matched by its uid) and tells the listeners, handing it over as the client does. */
    public void remove(Map<String, Object> attachment) {
        attachmentData.removeIf(a -> String.valueOf(a.get("uid")).equals(String.valueOf(attachment.get("uid"))));
        UploadEvent e = new UploadEvent(this, new Object[] {new java.util.LinkedHashMap<>(attachment)});
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterRemove(e);
        }
    }

    public void bindData(List<Map<String, Object>> data) {
        this.attachmentData = new ArrayList<>(data);
    }

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }
}
