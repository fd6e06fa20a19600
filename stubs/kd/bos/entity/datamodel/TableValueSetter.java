// Stand-in for the platform's batch row values: columns by field, filled by field or by row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();
    private int rows;

    /** Adds a field (once) and appends the given values to its column. */
    public TableValueSetter addField(String field, Object... values) {
        columns.computeIfAbsent(field, k -> new ArrayList<>()).addAll(Arrays.asList(values));
        return this;
    }

    /**
     * Appends one row: a value for each of the first fields, in the order the fields were added. A
     * field the row gives no value for is only padded up to the rows before, so that an addField
     * right after gives this row its value.
     */
    public TableValueSetter addRow(Object... values) {
        rows++;
        int i = 0;
        for (List<Object> column : columns.values()) {
            while (column.size() < rows - 1) {
                column.add(null);
            }
            if (i < values.length) {
                column.add(values[i]);
            }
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
