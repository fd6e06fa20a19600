// Stand-in for the platform's lookup search: one page of matching rows from the in-memory database.
package kd.bos.filter.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Db;

public class BaseDataSearchHelper {
    private final QueryLookUpdataParameter parameter;

    public BaseDataSearchHelper(QueryLookUpdataParameter parameter) {
        this.parameter = parameter;
    }

    /** Any search field containing the text, as one group; null for a blank text. */
    public static QFilter getSearchFilter(String text, List<String> searchFields, String entityName) {
        if (text == null || text.trim().isEmpty() || searchFields.isEmpty()) {
            return null;
        }
        QFilter any = null;
        for (String field : searchFields) {
            QFilter f = new QFilter(field, "like", "%" + text.trim() + "%");
            any = any == null ? f : any.or(f);
        }
        return new QFilter("1", "=", 1L).and(any);
    }

    /** Each row is the list of the shown fields' values, in their order. */
    public List<Object> queryLookUpdata() {
        List<QFilter> filters = parameter.getPara() == null ? new ArrayList<>() : parameter.getPara().getListFilterParameter().getQFilters();
        String orderBy = parameter.getPara() == null ? null : parameter.getPara().getListFilterParameter().getOrderBy();
        List<DynamicObject> rows = Db.load(parameter.getEntityType().getName(), filters.toArray(new QFilter[0]), orderBy);
        List<Object> out = new ArrayList<>();
        for (int i = parameter.getStart(); i < rows.size() && out.size() < parameter.getLimit(); i++) {
            List<Object> values = new ArrayList<>();
            for (String field : parameter.getShowFields()) {
                List<Object> found = Db.values(rows.get(i), field);
                Object v = found.isEmpty() ? null : found.get(0);
                values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            out.add(values);
        }
        return out;
    }
}
