// Stand-in for the platform's event before a control shows its tips: cancel and the tips' parameters.
package kd.bos.form.control.events;

import java.util.Map;

import kd.bos.form.events.CancelEventObject;

public class BeforeShowTipsEvent extends CancelEventObject {
    private Map<String, Object> paramsMap;

    public BeforeShowTipsEvent(Object source) {
        super(source);
    }

    public void setParamsMap(Map<String, Object> paramsMap) {
        this.paramsMap = paramsMap;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }
}
