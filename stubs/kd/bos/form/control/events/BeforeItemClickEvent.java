// Stand-in for the platform's cancellable toolbar item click.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventObject;

/**
 * No key getters here, unlike the platform's event.
 */
public class BeforeItemClickEvent extends CancelEventObject {
    private final String itemKey;
    private final String operationKey;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }
}
