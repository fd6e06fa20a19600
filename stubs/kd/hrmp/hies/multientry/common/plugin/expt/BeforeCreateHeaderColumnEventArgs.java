// Stand-in for the multi-entry export framework's header event: the column captions by entry.
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.LinkedHashMap;
import java.util.List;

import kd.hr.hies.common.dto.KeyValue;

public class BeforeCreateHeaderColumnEventArgs {
    private final LinkedHashMap<String, List<KeyValue>> fieldCaptions;

    public BeforeCreateHeaderColumnEventArgs(LinkedHashMap<String, List<KeyValue>> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public LinkedHashMap<String, List<KeyValue>> getFieldCaptions() {
        return fieldCaptions;
    }
}
