// Stand-in for the platform's filter-panel init event: the panel's columns by field key.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final Map<String, FilterColumn> columns = new LinkedHashMap<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return columns.computeIfAbsent(fieldName, FilterColumn::new);
    }
}
