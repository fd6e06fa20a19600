// Stand-in for the platform's list column: a view over one column of the bill list control.
package kd.bos.list;

import java.util.Map;

public class ListColumn implements IListColumn {
    private final Map<String, Object> column;

    public ListColumn(Map<String, Object> column) {
        this.column = column;
    }

    @Override
    public String getListFieldKey() {
        return (String) column.get("listFieldKey");
    }

    @Override
    public void setFixed(boolean fixed) {
        column.put("fixed", fixed);
    }
}
