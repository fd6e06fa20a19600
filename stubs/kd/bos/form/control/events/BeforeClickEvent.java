// Stand-in for the platform's before-click event; the source is the control.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventObject;

public class BeforeClickEvent extends CancelEventObject {
    public BeforeClickEvent(Object source) {
        super(source);
    }
}
