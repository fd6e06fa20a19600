// Stand-in base of the platform's cancellable events.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEventObject extends EventObject {
    public boolean cancel;

    public CancelEventObject(Object source) {
        // A null source becomes an empty string here, while java.util.EventObject on its own
        // throws IllegalArgumentException for null.
        super(source == null ? "" : source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
