// Stand-in for the multi-entry import framework's event after the rows are written onto the form.
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;

import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

public class AfterBackFillDataEventArgs {
    private final List<EntryImptBillData> rowData;

    public AfterBackFillDataEventArgs(List<EntryImptBillData> rowData) {
        this.rowData = rowData;
    }
}
