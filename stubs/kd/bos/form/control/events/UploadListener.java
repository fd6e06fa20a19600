// Stand-in for the platform's attachment panel listener.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterRemove(UploadEvent evt) {
    }
}
