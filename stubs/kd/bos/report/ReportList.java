// Stand-in for the platform's report grid: its client state, e.g. the selected rows ("selRows").
package kd.bos.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class ReportList extends Control {
    private final Map<String, Object> entryState = new HashMap<>();

    public ReportList() {
        entryState.put("selRows", new ArrayList<Integer>());
    }

    public Map<String, Object> getEntryState() {
        return entryState;
    }
}
