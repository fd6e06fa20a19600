// Stand-in for the platform's after-lookup-select event: the values the user chose.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class AfterF7SelectEvent extends EventObject {
    private final String key;
    private final int row;
    private List<Object> inputValues = new ArrayList<>();

    public AfterF7SelectEvent(Object source, String key, int row) {
        super(source);
        this.key = key;
        this.row = row;
    }

    public List<Object> getInputValues() {
        return inputValues;
    }

    public void setInputValues(List<Object> inputValues) {
        this.inputValues = inputValues;
    }
}
