// Stand-in for the platform's bill list control: the list's columns and the rows selected by row key.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import standin.Transcript;

public class BillList extends Control {
    private List<Map<String, Object>> listFieldsControlColumns = new ArrayList<>();

    /** The columns, each a map with at least listFieldKey and fixed. */
    public List<Map<String, Object>> getListFieldsControlColumns() {
        return listFieldsControlColumns;
    }

    public void setListFieldsControlColumns(List<Map<String, Object>> columns) {
        this.listFieldsControlColumns = columns;
    }

    public void selectRows(int[] rowKeys) {
        List<Integer> keys = new ArrayList<>();
        for (int k : rowKeys) {
            keys.add(k);
        }
        Transcript.add("select rows " + keys);
    }
}
