// Stand-in for the platform's before-close event.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventObject {
    private boolean checkDataChange = true;
    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** Whether a close without changed fields skips the discard-changes prompt. */
    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
