// Stand-in for the multi-entry import framework's event before it queries a reference field's base data.
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs {
    private final String fieldId;
    private final boolean importInvoke;
    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(String fieldId, QFilter[] filters, boolean importInvoke) {
        this.fieldId = fieldId;
        this.filters = filters;
        this.importInvoke = importInvoke;
    }

    public String getFieldId() {
        return fieldId;
    }

    /** Whether the query matches imported values (true) or lists the base data for the template (false). */
    public boolean isImportInvoke() {
        return importInvoke;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public List<QFilter> arrayToList(QFilter[] array) {
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
    }
}
