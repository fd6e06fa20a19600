// Stand-in for the platform's list view: the rows of an entity that pass the plug-ins' filters and
// the user's data rule, its columns and the packaging of each row, the selected rows, hyperlink
// clicks, and the lookup's OK that returns them.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Db;
import standin.Registry;
import standin.Transcript;

public class ListView extends FormView implements IListView {
    private static final int PAGE_SIZE = 10000;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private boolean columnsCreated;
    private final ListShowParameter listParam;

    /** A list over a list design with its own key (a lookup list) reads the rows of the entity the design names. */
    public ListView(FormShowParameter param, FormView parent) {
        this(param, listParameter(param), parent);
    }

    private ListView(FormShowParameter param, ListShowParameter listParam, FormView parent) {
        super(param, parent, Registry.entity(listParam.getBillFormId()));
        this.listParam = listParam;
    }

    /** The list parameter of a show parameter; a plain one naming a list design shows that design's list. */
    private static ListShowParameter listParameter(FormShowParameter param) {
        if (param instanceof ListShowParameter) {
            return (ListShowParameter) param;
        }
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(param.getFormId());
        return lp;
    }

    @Override
    protected List<String> pluginNames() {
        return Registry.plugins(registryKey(), true);
    }

    /** The list's design in the registry: its form's, or its bill's for the plain list forms (bos_list, bos_listf7). */
    private String registryKey() {
        return Registry.has(formId) ? formId : Registry.has(getListShowParameter().getBillFormId()) ? getListShowParameter().getBillFormId() : entityId;
    }

    public ListShowParameter getListShowParameter() {
        return listParam;
    }

    /** The table the rows come from: the design's rows (a list over another entity's rows), else its entity. */
    private String rowsEntity() {
        String rows = Registry.form(registryKey()).getString("rows");
        return rows == null ? entityId : rows;
    }

    /** A list opens with a new (filter) model and its filter panel, then its rows. */
    @Override
    protected void loadData() {
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this);
        fire(AbstractListPlugin.class, p -> p.filterContainerInit(filterArgs));
        refresh();
        bindData();
    }

    /**
     * The list's rows: the design's parameter filters, setFilter on the plug-ins (the user's data
     * rule in its data-permission filters), the columns once, the data provider (a plug-in's or the
     * plain one), then the packaging of the page.
     */
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        e.getQFilters().addAll(getListShowParameter().getListFilterParameter().getQFilters());
        JSONObject paramFilters = Registry.form(registryKey()).getJSONObject("paramFilters");
        if (paramFilters != null) {
            for (Map.Entry<String, Object> f : paramFilters.entrySet()) {
                Object value = param.getCustomParam(String.valueOf(f.getValue()));
                if (value != null) {
                    e.getQFilters().add(new QFilter(f.getKey(), "=", value));
                }
            }
        }
        QFilter dataRule = dataRule();
        if (dataRule != null) {
            e.getDataPermQFilters().add(dataRule);
        }
        fire(AbstractListPlugin.class, p -> p.setFilter(e));
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        filters.addAll(e.getDataPermQFilters());
        if (!columnsCreated) {
            columnsCreated = true;
            createColumns();
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fire(AbstractListPlugin.class, p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setQuery(rowsEntity(), filters, e.getOrderBy());
        DynamicObjectCollection page = provider.getData(0, PAGE_SIZE);
        rows = new ArrayList<>(page);
        Transcript.add("list " + entityId + ": " + Db.ids(rows));
        packageData(page);
    }

    /** The registry's columns into the list control, then beforeCreateListColumns. */
    private void createColumns() {
        JSONArray keys = Registry.form(registryKey()).getJSONArray("columns");
        if (keys == null) {
            return;
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Object key : keys) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("listFieldKey", key);
            column.put("fixed", false);
            columns.add(column);
        }
        BillList billList = getControl("billlistap");
        billList.setListFieldsControlColumns(columns);
        fire(AbstractListPlugin.class, p -> p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(this)));
        List<String> shown = new ArrayList<>();
        for (Map<String, Object> column : billList.getListFieldsControlColumns()) {
            shown.add(column.get("listFieldKey") + (Boolean.TRUE.equals(column.get("fixed")) ? " (fixed)" : ""));
        }
        Transcript.add("columns: " + String.join(", ", shown));
    }

    /**
     * beforePackageData for the page, then packageData for each row's cells and operation column; prints
     * each row's column values and visible operations when the registry gives columns.
     */
    private void packageData(DynamicObjectCollection page) {
        fire(AbstractListPlugin.class, p -> p.beforePackageData(new BeforePackageDataEvent(this, page)));
        JSONArray keys = Registry.form(registryKey()).getJSONArray("columns");
        JSONArray ops = Registry.form(registryKey()).getJSONArray("operationColumn");
        for (int i = 0; i < page.size(); i++) {
            DynamicObject row = page.get(i);
            StringBuilder line = new StringBuilder("row #" + row.getPkValue() + ":");
            for (Object key : keys == null ? new JSONArray() : keys) {
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(String.valueOf(key)), row, i, row.get(String.valueOf(key)));
                fire(AbstractListPlugin.class, p -> p.packageData(cell));
                line.append(' ').append(key).append('=').append(Transcript.show(cell.getFormatValue()));
            }
            if (ops != null) {
                List<OperationColItem> items = new ArrayList<>();
                for (Object op : ops) {
                    items.add(new OperationColItem(String.valueOf(op)));
                }
                PackageDataEvent e = new PackageDataEvent(new ListOperationColumnDesc("operationcolumnap"), row, i, items);
                fire(AbstractListPlugin.class, p -> p.packageData(e));
                List<String> visible = new ArrayList<>();
                for (OperationColItem item : items) {
                    if (item.isVisible()) {
                        visible.add(item.getOperationKey());
                    }
                }
                line.append(" ops ").append(visible);
            }
            if (keys != null || ops != null) {
                Transcript.add(line.toString());
            }
        }
    }

    /**
     * A click on a hyperlink cell of the focused row: billListHyperLinkClick on the plug-ins, then,
     * unless one cancelled it, the row's bill opens in a new tab (beforeShowBill may change how).
     */
    public void hyperlink(String field) {
        Object pk = getFocusRowPkId();
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, field);
        fire(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
        if (args.isCancel()) {
            return;
        }
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(entityId);
        bill.setPkId(pk);
        bill.setStatus(OperationStatus.EDIT);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        kd.bos.list.events.BeforeShowBillFormEvent before = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
        fire(AbstractListPlugin.class, p -> p.beforeShowBill(before));
        showForm(bill);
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
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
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
    public ControlFilters getControlFilters() {
        return controlFilters;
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

    /** The list's plug-ins hear the clicks of its toolbar without registering. */
    @Override
    protected List<ItemClickListener> itemClickListeners(Toolbar bar) {
        List<ItemClickListener> listeners = super.itemClickListeners(bar);
        if ("toolbarap".equals(bar.getKey())) {
            for (AbstractFormPlugin p : plugins) {
                if (!listeners.contains(p)) {
                    listeners.add(p);
                }
            }
        }
        return listeners;
    }

    /** An operation that works on rows is refused when none is ticked: a tip, and no plug-in hears of it. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        if (selected.isEmpty() && Registry.needsRows(registryKey(), operateKey)) {
            showTipNotification("请选择要执行的数据。");
            return cancelled(operateKey);
        }
        return super.invokeOperation(operateKey, option);
    }

    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return new OperationResult();
        }
        if ("close".equals(operateKey)) {
            return super.doOperation(operateKey, option);
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            DynamicObject o = Db.find(rowsEntity(), ((Number) row.getPrimaryKeyValue()).longValue());
            if (o != null) {
                objs.add(o);
            }
        }
        return OperationServiceHelper.executeOperate(operateKey, entityId, objs.toArray(new DynamicObject[0]), option);
    }
}
