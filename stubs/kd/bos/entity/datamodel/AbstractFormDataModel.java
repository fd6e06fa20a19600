// Stand-in for the platform's form data model: one data entity with its entries, firing propertyChanged.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import standin.Db;
import standin.Registry;

public class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private final java.util.Set<String> changedFields = new java.util.LinkedHashSet<>();
    private Consumer<PropertyChangedArgs> listener;

    public AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
        this.dataEntity = new DynamicObject(entityId);
    }

    public void setListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public String getEntityId() {
        return entityId;
    }

    public String entryOf(String key) {
        return Registry.entryOf(entityId, key);
    }

    /** What holds a field: its entry, else the entity. */
    public String ownerOf(String key) {
        return Registry.owner(entityId, key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    /** The value as the field of an owner (entity or entry) holds it: a referenced object for a reference, a locale value for a text. */
    private Object convert(String owner, String key, Object value) {
        String type = Registry.fieldType(owner, key);
        if ("localetext".equals(type) && value instanceof String) {
            return new OrmLocaleValue((String) value);
        }
        if ("localetext".equals(type) && value instanceof LocaleString && !(value instanceof OrmLocaleValue)) {
            return new OrmLocaleValue(value.toString());
        }
        if ("bool".equals(type) && value == null) {
            return Boolean.FALSE;
        }
        if ("int".equals(type) && value instanceof Number && !(value instanceof Integer)) {
            return ((Number) value).intValue();
        }
        String ref = Registry.refEntity(owner, key);
        if (ref != null && Registry.isMulti(owner, key) && value instanceof java.util.Collection) {
            DynamicObjectCollection refs = new DynamicObjectCollection(new DynamicObjectType(ref), null);
            for (Object id : (java.util.Collection<?>) value) {
                DynamicObject refObj = id instanceof DynamicObject ? (DynamicObject) id : Db.find(ref, Long.parseLong(id.toString()));
                if (refObj != null) {
                    refs.add(refObj);
                }
            }
            return refs;
        }
        if (ref != null && (value instanceof Number || value instanceof String && !((String) value).isEmpty())) {
            DynamicObject refObj = Db.find(ref, Long.parseLong(value.toString()));
            return refObj == null || Long.valueOf(0L).equals(refObj.getPkValue()) ? null : refObj;
        }
        return value;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = dataEntity;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                return;
            }
            target = rows.get(row);
        }
        Object old = target.get(key);
        Object now = convert(entry == null ? entityId : entry, key, value);
        target.set(key, now);
        if (initDepth == 0 && !unchanged(old, now)) {
            dataChanged = true;
            changedFields.add(key);
            if (listener != null) {
                listener.accept(new PropertyChangedArgs(property(key),
                        new ChangeData[] {new ChangeData(target, entry == null ? 0 : row, old, now)}));
            }
        }
    }

    /** Whether a set keeps the value (the same value, or the same referenced object): no change event then. */
    private static boolean unchanged(Object old, Object now) {
        if (old instanceof DynamicObject && now instanceof DynamicObject) {
            return java.util.Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) now).getPkValue());
        }
        return java.util.Objects.equals(old, now);
    }

    /** The property of a field, as events hand it over. */
    public IDataEntityProperty property(String key) {
        String parent = ownerOf(key);
        return new IDataEntityProperty() {
            @Override
            public String getName() {
                return key;
            }

            @Override
            public Object getParent() {
                return new DynamicObjectType(parent);
            }
        };
    }

    @Override
    public void initValue(String key, Object value, int row) {
        beginInit();
        setValue(key, value, row);
        endInit();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * This stub ignores includeEntry and returns the same entity with its entries either way,
     * while the platform includes entry rows only when it is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        return row == null ? (getEntryEntity(entry).isEmpty() ? -1 : 0) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        currentRows.put(entry, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = createNewEntryRow(entry);
        }
        return out;
    }

    /** Creates one row per row of the setter and writes its values into the entry's rows, without change events. */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] out = batchCreateNewEntryRow(entry, setter.getCount());
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (Map.Entry<String, java.util.List<Object>> column : setter.getColumns().entrySet()) {
            for (int i = 0; i < column.getValue().size(); i++) {
                rows.get(out[i]).set(column.getKey(), convert(entry, column.getKey(), column.getValue().get(i)));
            }
        }
        return out;
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject r = new DynamicObject(entry);
        r.setParent(dataEntity);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, r);
        return at;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
        currentRows.remove(entry);
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entry, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    /** The fields changed since the data was loaded or last marked unchanged. */
    @Override
    public String getChangeDesc() {
        return String.join(", ", changedFields);
    }
}
