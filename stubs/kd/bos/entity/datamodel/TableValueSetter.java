// Stand-in for the platform's batch row values: columns by field, filled by field or by row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    /** Adds a field (once) and appends the given values to its column. */
    public TableValueSetter addField(String field, Object... values) {
        columns.computeIfAbsent(field, k -> new ArrayList<>()).addAll(Arrays.asList(values));
        return this;
    }

    /** Appends one row: a value for each field, in the order the fields were added (null past the values given). */
    public TableValueSetter addRow(Object... values) {
        int i = 0;
        for (List<Object> column : columns.values()) {
            column.add(i < values.length ? values[i] : null);
            i++;
        }
        return this;
    }

    /** The fields, in the order they were added. */
    public List<String> getFields() {
        return new ArrayList<>(columns.keySet());
    }

    public Map<String, List<Object>> getColumns() {
        return columns;
    }

    public int getCount() {
        int count = 0;
        for (List<Object> column : columns.values()) {
            count = Math.max(count, column.size());
        }
        return count;
    }
}
