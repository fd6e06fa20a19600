// Stand-in for one filled report filter field: its value and its text ("" when empty).
package kd.bos.entity.report;

import java.util.Collection;

public class FilterItemInfo {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        if (value == null || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
            return "";
        }
        return standin.Transcript.show(value);
    }
}
