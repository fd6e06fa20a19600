// Stand-in for the platform's list hyperlink click: the clicked field; cancel stops the default open.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventObject {
    private final String fieldName;

    public HyperLinkClickArgs(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
