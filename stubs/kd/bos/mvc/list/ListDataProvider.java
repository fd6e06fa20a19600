// Stand-in for the platform's list data provider: a page of the entity's rows passing the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Db;

/**
 * getData, after setQuery, loads the entity's filtered, ordered rows and returns limit of them
 * from start, or all the rest when limit is negative.
 */
public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    void setQuery(String entityName, List<QFilter> filters, String orderBy) {
        this.entityType = EntityMetadataCache.getDataEntityType(entityName);
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Db.load(entityType.getName(), filters.toArray(new QFilter[0]), orderBy);
        int from = Math.min(start, rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new DynamicObjectCollection(new MainEntityType(entityType.getName()), null, rows.subList(from, to));
    }
}
