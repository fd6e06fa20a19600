// Stand-in for the platform's report filter scheme: filter items and the grid's header filters.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, new FilterItemInfo(propName, value));
    }

    /** The item of a filter field; an empty one when the field was not filled. */
    public FilterItemInfo getFilterItem(String propName) {
        FilterItemInfo item = items.get(propName);
        return item == null ? new FilterItemInfo(propName, null) : item;
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
