// Stand-in for the multi-entry import framework's validator event: validators by slot.
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final Map<EntryValidatorEnum, AbstractEntryValidateHandler> validators = new LinkedHashMap<>();

    public void setValidator(EntryValidatorEnum slot, AbstractEntryValidateHandler validator) {
        validators.put(slot, validator);
    }

    public Map<EntryValidatorEnum, AbstractEntryValidateHandler> getValidators() {
        return validators;
    }
}
