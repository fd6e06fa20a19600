// Stand-in for the platform's bill model, with the context variables the platform hands a reload.
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {
    private final Map<String, Object> contextVariables = new HashMap<>();

    public BillModel(String entityId) {
        super(entityId);
    }

    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }
}
