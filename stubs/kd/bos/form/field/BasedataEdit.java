// Stand-in for the platform's reference (basedata) field editor: its lookup listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import standin.Db;
import standin.Registry;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private boolean f7BatchFill = true;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    public void setF7BatchFill(boolean f7BatchFill) {
        this.f7BatchFill = f7BatchFill;
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    // ---- the design of the field and the lookup drop-down ----

    private String displayProp;
    private String editSearchProp;
    private String layoutId;
    private String lock;
    private int displayStyle;
    private boolean f7MultipleSelect;
    protected List<AfterF7SelectListener> afterF7SelectListeners;
    protected List<BasedataFuzzySearchListener> fuzzySearchListeners;

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public int getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(int displayStyle) {
        this.displayStyle = displayStyle;
    }

    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    /**
     * This stub only keeps these listeners and never calls them, while the platform calls them
     * after a lookup selection.
     */
    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        if (afterF7SelectListeners == null) {
            afterF7SelectListeners = new ArrayList<>();
        }
        afterF7SelectListeners.add(listener);
    }

    /** The entity the field references, from the registry. */
    public String getBaseEntityId() {
        return Registry.refEntity(Registry.owner(getView().getEntityId(), getKey()), getKey());
    }

    public BasedataEntityType getMainEntityType() {
        String baseEntityId = getBaseEntityId();
        return baseEntityId == null ? null : new BasedataEntityType(baseEntityId);
    }

    /** The name of the referenced type, or the field's key when it references none. */
    public String getItemTypeName() {
        String name = Registry.form(getBaseEntityId()).getString("name");
        return name == null ? getKey() : name;
    }

    protected IDataModel getDataModel() {
        return getModel();
    }

    /** Sets the field to the referenced row with the id that passes the filters. */
    protected void setItemValueByID(Object pk, int index, List<QFilter> baseQFilters) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "=", Long.valueOf(pk.toString())));
        if (baseQFilters != null) {
            filters.addAll(baseQFilters);
        }
        List<DynamicObject> rows = Db.load(getBaseEntityId(), filters.toArray(new QFilter[0]), null);
        if (!rows.isEmpty()) {
            getDataModel().setValue(getKey(), rows.get(0));
        }
    }

    /** The lookup list of the referenced entity. */
    protected ListShowParameter createAndSetListShowParameter(String actionId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(getBaseEntityId());
        parameter.setFormId(getBaseEntityId());
        parameter.setLookUp(true);
        return parameter;
    }

    /** The position of each shown field in the drop-down rows. */
    protected void getFieldIndexMap(BasedataEntityType entityType, List<String> showFields, Map<String, Integer> fieldsIndexMap) {
        for (int i = 0; i < showFields.size(); i++) {
            fieldsIndexMap.put(showFields.get(i), i);
        }
    }
}
