// Stand-in for the multi-entry import framework's template check event: sheet columns the check lets pass.
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeforeTemplateValidateEventArgs {
    private Map<String, List<String>> ignoreValidateField = new HashMap<>();

    public Map<String, List<String>> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(Map<String, List<String>> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
