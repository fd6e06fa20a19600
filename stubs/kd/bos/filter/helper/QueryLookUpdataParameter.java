// Stand-in for the platform's lookup query parameter: entity, fields, text, page and list filters.
package kd.bos.filter.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.list.ListShowParameter;

/**
 * The search fields, search text, field index map and sort flag are stored but have no getter, so
 * nothing in this stub reads them.
 */
public class QueryLookUpdataParameter {
    private final BasedataEntityType entityType;
    private final List<String> searchFields;
    private final List<String> showFields;
    private final String searchText;
    private final int start;
    private final int limit;
    private final Map<String, Integer> fieldsIndexMap;
    private ListShowParameter para;
    private boolean defaultSort;

    public QueryLookUpdataParameter(BasedataEntityType entityType, List<String> searchFields, List<String> showFields,
            String searchText, int start, int limit, Map<String, Integer> fieldsIndexMap) {
        this.entityType = entityType;
        this.searchFields = searchFields;
        this.showFields = showFields;
        this.searchText = searchText;
        this.start = start;
        this.limit = limit;
        this.fieldsIndexMap = fieldsIndexMap;
    }

    public BasedataEntityType getEntityType() {
        return entityType;
    }

    public List<String> getShowFields() {
        return showFields;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public ListShowParameter getPara() {
        return para;
    }

    public void setPara(ListShowParameter para) {
        this.para = para;
    }

    public void setDefaultSort(boolean defaultSort) {
        this.defaultSort = defaultSort;
    }
}
