// Stand-in for the platform's form view: owns its show parameter, model, page cache, controls and
// plug-ins, and dispatches their events as the platform does.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import standin.Db;
import standin.Registry;
import standin.Session;
import standin.Transcript;

public class FormView implements IFormView {
    /** The views open now, oldest first; the runner plays its steps on the last. */
    public static final List<FormView> OPEN = new ArrayList<>();
    private static final Map<String, FormView> ALL = new HashMap<>();
    private static int pageSeq;

    protected final FormShowParameter param;
    protected final FormView parent;
    protected final String formId;
    protected final String entityId;
    protected final AbstractFormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    protected OperationStatus status;
    private Object returnData;
    private ConfirmCallBackListener pendingConfirm;
    private String lookupField;
    private int lookupRow;

    protected FormView(FormShowParameter param, FormView parent, String entityId) {
        this.param = param;
        this.parent = parent;
        this.formId = param.getFormId();
        this.entityId = entityId;
        // Every view gets a bill model in this stub, whatever its kind, so a plain form also
        // re-creates its new data on a main-org change; the platform builds a bill model only for
        // bills.
        this.model = new BillModel(entityId);
        this.status = param.getStatus();
        param.getPageId(); // the page id is given now, in opening order
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
        param.setRootPageId(parent == null ? param.getPageId() : parent.param.getRootPageId());
        model.setListener(e -> fire(p -> p.propertyChanged(e)));
        ((BillModel) model).setNewDataCreator(() -> {
            model.beginInit();
            createNewData();
            updateView();
        });
    }

    /** Makes the view of the right kind for a show parameter; a list design opens as a list, whatever names it. */
    public static FormView create(FormShowParameter param, FormView parent) {
        if (param instanceof ListShowParameter && param.getFormId() == null) {
            param.setFormId(((ListShowParameter) param).getBillFormId());
        }
        String kind = Registry.kind(param.getFormId());
        if (param instanceof ListShowParameter || "list".equals(kind)) {
            return new ListView(param, parent);
        }
        if ("report".equals(kind)) {
            return new ReportView(param, parent);
        }
        if ("bill".equals(kind) || param instanceof BillShowParameter) {
            return new BillView(param, parent);
        }
        return new FormView(param, parent, param.getFormId());
    }

    /** The next free page id. */
    public static String newPageId() {
        return "page" + (++pageSeq);
    }

    public static void reset() {
        OPEN.clear();
        ALL.clear();
        pageSeq = 0;
    }

    protected List<String> pluginNames() {
        return Registry.plugins(formId, false);
    }

    /** Creates the plug-ins and plays the open sequence; false when preOpenForm cancelled it. */
    public boolean open() {
        for (String name : pluginNames()) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in not loadable: " + name, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Transcript.add("open of " + formId + " cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return false;
        }
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (!param.isHasRight() && !passesDataRule(pk)) {
            Transcript.add("open of " + formId + " #" + pk + " refused: 您没有“" + Registry.form(entityId).getString("name") + "”这条数据的数据权限。");
            return false;
        }
        // preOpenForm may have set the status and caption the page opens with
        if (param.getStatus() != status) {
            status = param.getStatus();
            Transcript.add("status of " + formId + ": " + status);
        }
        if (param.getCaption() != null) {
            Transcript.add("caption of " + formId + ": " + param.getCaption());
        }
        OPEN.add(this);
        ALL.put(getPageId(), this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        loadData();
        return true;
    }

    /** Whether the stored record the page is opened on passes the user's data rule on its entity (none: it does). */
    private boolean passesDataRule(Object pk) {
        DynamicObject stored = Db.findByPk(entityId, pk);
        QFilter rule = dataRule();
        return stored == null || rule == null || rule.test(p -> Db.values(stored, p));
    }

    /** The user's data rule on the view's entity for the query permission item, or null for none. */
    protected QFilter dataRule() {
        return PermissionServiceHelper.getDataRule(Session.userId(), "soecadm", entityId, "47150e89000000ac");
    }

    protected void loadData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject stored = Db.findByPk(entityId, pk);
        model.beginInit();
        if (stored != null) {
            model.setDataEntity(stored);
            model.endInit();
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            createNewData();
        }
        bindData();
    }

    /** A new record, its model in init: the default values of its design, then afterCreateNewData. */
    private void createNewData() {
        com.alibaba.fastjson.JSONObject defaults = Registry.form(formId).getJSONObject("defaults");
        if (defaults != null) {
            for (Map.Entry<String, Object> e : defaults.entrySet()) {
                model.setValue(e.getKey(), Db.value(entityId, e.getKey(), e.getValue()));
            }
        }
        model.endInit();
        fire(p -> p.afterCreateNewData(new EventObject(model)));
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Fires an event to the plug-ins of one kind (list, report) only. */
    protected <T> void fire(Class<T> kind, Consumer<T> event) {
        fire(p -> {
            if (kind.isInstance(p)) {
                event.accept(kind.cast(p));
            }
        });
    }

    /** beforeBindData then afterBindData, as the platform binds loaded data to the page. */
    protected void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        sendGridRows(null);
    }

    /** The rows of the entry grids whose design gives operation columns (all, or one entry's) go to the client. */
    private void sendGridRows(String entry) {
        com.alibaba.fastjson.JSONObject columns = Registry.form(formId).getJSONObject("operationColumns");
        for (String key : columns == null ? java.util.Collections.<String>emptySet() : columns.keySet()) {
            if (entry == null || entry.equals(key)) {
                ((kd.bos.form.control.EntryGrid) getControl(key)).sendRows(columns.getJSONObject(key));
            }
        }
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    public boolean isEnabled(String key) {
        return !disabled.contains(key);
    }

    public Set<String> getHidden() {
        return hidden;
    }

    public Object getReturnData() {
        return returnData;
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    // ---- steps the runner plays ----

    /** A click on a control: beforeClick (cancel honoured), then click, to its listeners. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.click(new EventObject(control));
        }
        afterClick(key);
    }

    /** What the platform itself does after a click; a form does nothing. */
    protected void afterClick(String key) {
    }

    /** A toolbar item click: beforeItemClick (cancel honoured), itemClick, then its bound operation. */
    public void itemClick(String toolbarKey, String itemKey) {
        Toolbar bar = getControl(toolbarKey);
        com.alibaba.fastjson.JSONObject items = Registry.form(formId).getJSONObject("items");
        String opKey = items == null ? null : items.getString(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, opKey);
        List<ItemClickListener> listeners = itemClickListeners(bar);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener l : listeners) {
            l.itemClick(new ItemClickEvent(bar, itemKey, opKey));
        }
        if (opKey != null) {
            invokeOperation(opKey);
        }
    }

    /** Who hears a toolbar's item clicks: the listeners registered on it. */
    protected List<ItemClickListener> itemClickListeners(Toolbar bar) {
        return new ArrayList<>(bar.getItemClickListeners());
    }

    /** Answers the confirm that waits, reaching its plug-in's confirmCallBack. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener == null) {
            throw new IllegalStateException("no confirm waits on " + formId);
        }
        Transcript.add("answer " + result);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    /**
     * Opens a reference field's lookup: beforeF7Select to the field's listeners (cancel honoured),
     * then the referenced entity's list as a lookup with the filters they added. Picking rows there
     * sets the field.
     */
    public void lookup(String field, int row) {
        BasedataEdit edit = getControl(field);
        String entry = model.entryOf(field);
        String ref = edit.getBaseEntityId();
        if (entry != null && row >= 0) {
            // the user opens the lookup of a cell of that row: the row gets the focus first
            model.setEntryCurrentRowIndex(entry, row);
        }
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(ref);
        lp.setFormId(ref);
        lp.setLookUp(true);
        lp.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model.property(field), row, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Transcript.add("lookup of " + field + " cancelled");
            return;
        }
        lp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        Transcript.add("lookup " + field + " on " + ref
                + (lp.getListFilterParameter().getQFilters().isEmpty() ? "" : " where " + lp.getListFilterParameter().getQFilters()));
        FormView child = create(lp, this);
        child.lookupField = field;
        child.lookupRow = row;
        child.open();
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        // Any key gets a control, made on its first request and then kept, so this stub never
        // gives null; the platform gives null for a key that its form design lacks.
        return (T) controls.computeIfAbsent(key, k -> {
            Control c = newControl(k);
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    private Control newControl(String key) {
        String cls = Registry.control(formId, key);
        if (cls == null) {
            if (Registry.isEntry(entityId, key)) {
                cls = "kd.bos.form.control.EntryGrid";
            } else if (Registry.refEntity(model.ownerOf(key), key) != null) {
                cls = "kd.bos.form.field.BasedataEdit";
            } else if ("billlistap".equals(key)) {
                cls = "kd.bos.list.BillList";
            } else if (key.startsWith("btn")) {
                cls = "kd.bos.form.control.Button";
            } else if (key.contains("toolbar")) {
                cls = "kd.bos.form.control.Toolbar";
            } else {
                cls = "kd.bos.form.control.Control";
            }
        }
        try {
            return (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return new Control();
        }
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        FormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    public IFormView getView(String pageId) {
        FormView view = ALL.get(pageId);
        return OPEN.contains(view) ? view : null;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        // the show parameter keeps the status, so a refresh reloads the page in it
        param.setStatus(status);
        Transcript.add("status of " + formId + ": " + status);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(k);
            } else {
                hidden.add(k);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            if (Boolean.TRUE.equals(enable)) {
                disabled.remove(k);
            } else {
                disabled.add(k);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            if (Boolean.TRUE.equals(enable)) {
                disabled.remove(k + "#" + row);
            } else {
                disabled.add(k + "#" + row);
            }
        }
    }

    @Override
    public void updateView() {
        sendGridRows(null);
    }

    @Override
    public void updateView(String key) {
        sendGridRows(key);
    }

    /**
     * This stub ignores the row update and sends nothing, unlike the platform, which refreshes
     * that row of the control on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Transcript.add("show " + (parameter.getFormId() == null && parameter instanceof ListShowParameter
                ? ((ListShowParameter) parameter).getBillFormId() + " list" : parameter.getFormId())
                + " (" + parameter.getOpenStyle().getShowType() + ")"
                + (parameter.getCustomParams().isEmpty() ? "" : " " + Transcript.show(parameter.getCustomParams()))
                + (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null
                        ? " #" + ((BillShowParameter) parameter).getPkId() + " " + parameter.getStatus() : ""));
        FormView child = create(parameter, this);
        child.open();
        // A form shown in a container of this one is part of it: steps go on to this view.
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer && OPEN.remove(child)) {
            OPEN.add(Math.max(0, OPEN.indexOf(this)), child);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Transcript.add("return to parent: " + Transcript.show(data));
    }

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            Transcript.add("close of " + formId + " cancelled");
            return;
        }
        OPEN.remove(this);
        Transcript.add("closed " + formId);
        if (lookupField != null && returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            Object pk = Registry.isMulti(parent.model.ownerOf(lookupField), lookupField) ? java.util.Arrays.asList(((ListSelectedRowCollection) returnData).getPrimaryKeyValues())
                    : ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            if (lookupRow < 0) {
                parent.model.setValue(lookupField, pk);
            } else {
                parent.model.setValue(lookupField, pk, lookupRow);
            }
        }
        CloseCallBack callBack = param.getCloseCallBack();
        if (callBack != null && parent != null) {
            parent.closedCallBack(callBack, this, returnData);
        }
    }

    /** Hands a closed child's data to the plug-in of the callback (or the plug-ins of its class). */
    public void closedCallBack(CloseCallBack callBack, Object source, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(source, callBack.getActionId(), data);
        fire(p -> {
            if (p == callBack.getPlugin() || callBack.getPlugin() == null && p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(e);
            }
        });
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** The selected list rows an operation runs on; a form has none. */
    protected ListSelectedRowCollection selectedForOperation() {
        return new ListSelectedRowCollection();
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        ListSelectedRowCollection selected = selectedForOperation();
        FormOperate operate = "save".equals(operateKey) ? new kd.bos.entity.operate.Save(operateKey, entityId, this, option, selected)
                : "submit".equals(operateKey) ? new kd.bos.entity.operate.Submit(operateKey, entityId, this, option, selected)
                : new FormOperate(operateKey, entityId, this, option, selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return cancelled(operateKey);
        }
        OperationResult result = doOperation(operateKey, option);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result, selected)));
        if (!result.isSuccess() && result.isShowMessage()) {
            showOperationResult(result);
        }
        return result;
    }

    /** Runs an operation on the form's data: refresh reloads it, close closes, others go to the service. */
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey)) {
            Object pk = model.getDataEntity().getPkValue();
            DynamicObject stored = Db.findByPk(entityId, pk);
            if (stored != null) {
                model.setDataEntity(stored);
            }
            Transcript.add("refreshed " + formId);
            // the page is reloaded with its show parameter, in the status that now holds
            if (param.getStatus() != status) {
                setStatus(param.getStatus());
            }
            if (stored != null) {
                fire(p -> p.afterLoadData(new EventObject(this)));
            }
            bindData();
            return new OperationResult();
        }
        if ("close".equals(operateKey)) {
            close();
            return new OperationResult();
        }
        String type = Registry.opType(entityId, operateKey);
        if ("newentry".equals(type) || "deleteentry".equals(type)) {
            entryOperation(operateKey, type, Registry.opEntry(entityId, operateKey));
            return new OperationResult();
        }
        return OperationServiceHelper.executeOperate(operateKey, entityId, new DynamicObject[] {model.getDataEntity()}, option);
    }

    /** An operation cancelled before it ran: printed, and a failed result. */
    protected OperationResult cancelled(String operateKey) {
        Transcript.add("operation " + operateKey + " cancelled");
        OperationResult cancelled = new OperationResult();
        cancelled.setSuccess(false);
        return cancelled;
    }

    /** An entry's row operation: a row added to the entry, or its ticked rows (else its focused row) deleted. */
    private void entryOperation(String operateKey, String type, String entry) {
        kd.bos.form.control.EntryGrid grid = getControl(entry);
        if ("newentry".equals(type)) {
            Transcript.add("operation " + operateKey + ": row " + model.createNewEntryRow(entry) + " added to " + entry);
        } else {
            int[] rows = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[] {model.getEntryCurrentRowIndex(entry)};
            model.deleteEntryRows(entry, rows);
            grid.selectRows(new int[0]);
            Transcript.add("operation " + operateKey + ": rows " + java.util.Arrays.toString(rows) + " of " + entry + " deleted");
        }
        updateView(entry);
    }

    @Override
    public void showTipNotification(String message) {
        // Notifications, confirms and operation results are printed to the transcript here, not
        // shown on the client as the platform does.
        Transcript.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Transcript.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Transcript.add("success: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Transcript.add("operation result: " + result);
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        Transcript.add("operation result of " + operateName + ": " + result);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        Transcript.add("confirm: " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message.replace("\r\n", " ") + (detail == null || detail.isEmpty() ? "" : " [" + detail + "]")
                + " " + Transcript.show(buttonNames), options, listener);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void setFormTitle(LocaleString title) {
        Transcript.add("title: " + title);
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        Transcript.add("preview attachment: " + attachment.get("name") + " " + attachment.get("url"));
    }

    @Override
    public void download(String url) {
        // The platform only sends the URL to the client; this stub also reads the cached file and,
        // for a zip archive, prints the names of its entries.
        Transcript.add("download: " + url);
        java.io.InputStream file = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        if (file != null && url.endsWith(".zip")) {
            // an archive: its entries, as the user sees them on opening it
            List<String> entries = new ArrayList<>();
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(file)) {
                for (java.util.zip.ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    entries.add(entry.getName());
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            Transcript.add("archive entries: " + entries);
        }
    }

    /** What the view sends to the client: field properties and control methods, printed. */
    private final IClientViewProxy clientViewProxy = new IClientViewProxy() {
        @Override
        public void setFieldProperty(String key, String property, Object value) {
            Transcript.add("client " + key + "." + property + " = " + Transcript.show(value));
        }

        @Override
        public void invokeControlMethod(String key, String methodName, Object... args) {
            Transcript.add("client " + key + "." + methodName + " " + Transcript.show(args));
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Only the client view proxy is served here, and any other service type gives null, unlike
        // the platform, which serves other types as well.
        return type == IClientViewProxy.class ? (T) clientViewProxy : null;
    }

    /** Controls made by plug-ins take the place of the view's controls with the same keys. */
    @Override
    public void createControlIndex(List<Control> items) {
        for (Control item : items) {
            controls.put(item.getKey(), item);
        }
    }

    /** A call from the client to a method of a control that takes the argument list. */
    public void clientCall(String key, String methodName, List<Object> args) {
        Object control = getControl(key);
        try {
            control.getClass().getMethod(methodName, List.class).invoke(control, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no client method " + methodName + " on " + key, e);
        }
    }

    /**
     * A control's pop-up tip whose content is a form: beforeShowTips to the control's tips
     * listeners (cancel honoured), then the form opens as a modal child with the parameters they set.
     */
    public void showTips(String key, String tipFormId) {
        Control control = getControl(key);
        List<kd.bos.form.control.events.TipsListener> listeners = control instanceof Toolbar ? ((Toolbar) control).getTipsListeners()
                : control instanceof kd.bos.form.container.AdvContainer ? ((kd.bos.form.container.AdvContainer) control).getTipsListeners()
                : new ArrayList<>();
        kd.bos.form.control.events.BeforeShowTipsEvent before = new kd.bos.form.control.events.BeforeShowTipsEvent(control);
        for (kd.bos.form.control.events.TipsListener l : new ArrayList<>(listeners)) {
            l.beforeShowTips(before);
        }
        if (before.isCancel()) {
            Transcript.add("tips of " + key + " cancelled");
            return;
        }
        FormShowParameter tip = new FormShowParameter();
        tip.setFormId(tipFormId);
        tip.getOpenStyle().setShowType(ShowType.Modal);
        if (before.getParamsMap() != null) {
            tip.setCustomParams(before.getParamsMap());
        }
        showForm(tip);
    }

    /** A custom event from a control on the client (a custom control's own event). */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }
}
