// Stand-in for the multi-entry import framework's event after the reference values are matched.
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;

import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

public class AfterF7MatchedEventArgs {
    private final List<EntryImptBillData> rowData;

    public AfterF7MatchedEventArgs(List<EntryImptBillData> rowData) {
        this.rowData = rowData;
    }
}
