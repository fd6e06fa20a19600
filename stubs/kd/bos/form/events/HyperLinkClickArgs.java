// Stand-in for the platform's list hyperlink click: the clicked field and row; cancel stops the default open.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
