// Stand-in for the platform's list view: the rows of an entity that pass the plug-ins' filters,
// the selected rows, and the lookup's OK that returns them.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Db;
import standin.Registry;
import standin.Transcript;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(ListShowParameter param, FormView parent) {
        super(param, parent, param.getBillFormId());
    }

    @Override
    protected List<String> pluginNames() {
        return Registry.plugins(entityId, true);
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) param;
    }

    @Override
    protected void loadData() {
        refresh();
    }

    /** The list's rows: setFilter on the plug-ins, then the rows passing those filters. */
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        e.getQFilters().addAll(getListShowParameter().getListFilterParameter().getQFilters());
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        filters.addAll(e.getDataPermQFilters());
        rows = Db.load(entityId, filters.toArray(new QFilter[0]), e.getOrderBy());
        Transcript.add("list " + entityId + ": " + Db.ids(rows));
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Selects rows by primary key, as a user ticks them. */
    public void select(List<?> pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(((Number) pk).longValue());
            for (DynamicObject r : rows) {
                if (pk.equals(r.getPkValue()) || ((Number) pk).longValue() == ((Number) r.getPkValue()).longValue()) {
                    row.setNumber(r.values().get("number") == null ? null : String.valueOf(r.values().get("number")));
                    row.setName(r.values().get("name") == null ? null : String.valueOf(r.values().get("name")));
                }
            }
            selected.add(row);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRowCollection getCurrentSelectedRowInfo() {
        return selected;
    }

    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
    }

    @Override
    public String getBillFormId() {
        return entityId;
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    @Override
    protected ListSelectedRowCollection selectedForOperation() {
        return selected;
    }

    /** OK of a lookup list returns the selected rows and closes. */
    @Override
    protected void afterClick(String key) {
        if ("btnok".equals(key) && getListShowParameter().isLookUp()) {
            returnDataToParent(selected);
            close();
        }
    }

    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return new OperationResult();
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            DynamicObject o = Db.find(entityId, ((Number) row.getPrimaryKeyValue()).longValue());
            if (o != null) {
                objs.add(o);
            }
        }
        return OperationServiceHelper.executeOperate(operateKey, entityId, objs.toArray(new DynamicObject[0]), option);
    }
}
