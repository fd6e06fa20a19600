// Stand-in for the platform's data-set grouping: group keys and the aggregates kept.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Groups the source rows by the key columns in first-seen order and keeps, for each max field, the
 * largest non-null value by QFilter.compare, or null when the group has none.
 */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> maxFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet max(String field) {
        maxFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row r : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(r.get(k));
            }
            Object[] acc = groups.computeIfAbsent(key, k -> {
                Object[] a = new Object[keys.length + maxFields.size()];
                for (int i = 0; i < keys.length; i++) {
                    a[i] = k.get(i);
                }
                return a;
            });
            for (int i = 0; i < maxFields.size(); i++) {
                Object v = r.get(maxFields.get(i));
                Object cur = acc[keys.length + i];
                if (v != null && (cur == null || QFilter.compare(v, cur) > 0)) {
                    acc[keys.length + i] = v;
                }
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(keys));
        names.addAll(maxFields);
        return new DataSet(new RowMeta(names.toArray(new String[0])), new ArrayList<>(groups.values()));
    }
}
