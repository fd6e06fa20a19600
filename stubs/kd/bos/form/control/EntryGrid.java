// Stand-in for the platform's entry grid control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final Map<String, Object> columnProperties = new HashMap<>();

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** A click on a cell of a row: the listeners hear of it. */
    public void cellClick(String fieldKey, int row) {
        kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(this, fieldKey, row);
        for (kd.bos.form.control.events.CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(e);
        }
    }

    /** Sets a property of a column, such as isFixed. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    /** Selects rows by index, as a user ticks them. */
    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The rows of the grid's entry in the view's model. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    /**
     * The grid's rows as sent to the client: each row's operation columns (column key -> its
     * operation keys) go to the package-data listeners as items; the items left visible and the
     * locked ones are printed per row.
     */
    public void sendRows(JSONObject operationColumns) {
        DynamicObjectCollection rows = getView().getModel().getEntryEntity(getKey());
        for (int i = 0; i < rows.size(); i++) {
            List<String> shown = new ArrayList<>();
            for (String column : operationColumns.keySet()) {
                List<OperationColItem> items = new ArrayList<>();
                for (Object op : operationColumns.getJSONArray(column)) {
                    items.add(new OperationColItem(String.valueOf(op)));
                }
                PackageDataEvent e = new PackageDataEvent(new OperationColumn(column), rows.get(i), i, items);
                for (kd.bos.entity.datamodel.events.PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                    l.packageData(e);
                }
                List<String> visible = new ArrayList<>();
                List<String> locked = new ArrayList<>();
                for (OperationColItem item : items) {
                    if (item.isVisible()) {
                        visible.add(item.getOperationKey());
                    }
                    if (item.isLocked()) {
                        locked.add(item.getOperationKey());
                    }
                }
                shown.add(column + " " + visible + (locked.isEmpty() ? "" : " locked " + locked));
            }
            standin.Transcript.add(getKey() + " row " + i + ": " + String.join(", ", shown));
        }
    }

    /** A click on a hyperlink cell: the row becomes the selected one, then the listeners hear of it. */
    public void hyperLinkClick(String fieldName, int row) {
        selectRows = new int[] {row};
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkClickListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
