// Stand-in for the platform's filter-panel column: its field key and the values it is preset with.
package kd.bos.filter;

import java.util.Arrays;
import java.util.List;

import standin.Transcript;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setDefaultValue(String value) {
        setDefaultValues(value);
    }

    public void setDefaultValues(Object... values) {
        defaultValues = Arrays.asList(values);
        Transcript.add("filter " + fieldName + " preset " + Transcript.show(defaultValues));
    }
}
