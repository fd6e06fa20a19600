// Stand-in for the platform's bill model, with the context variables the platform hands a reload.
// When the main org (the field its design names under mainOrg) of a new bill changes, the bill's
// new data is created again, keeping the new org, with the context variable isChangingMainOrg "true".
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import standin.Registry;
import standin.Transcript;

public class BillModel extends AbstractFormDataModel {
    private final Map<String, Object> contextVariables = new HashMap<>();
    private Runnable newDataCreator;

    public BillModel(String entityId) {
        super(entityId);
    }

    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    /** How the view creates a new record's data on the model's data entity (defaults, afterCreateNewData) and shows it. */
    public void setNewDataCreator(Runnable newDataCreator) {
        this.newDataCreator = newDataCreator;
    }

    @Override
    public void setListener(Consumer<PropertyChangedArgs> listener) {
        super.setListener(e -> {
            String mainOrg = Registry.form(getEntityId()).getString("mainOrg");
            if (newDataCreator == null || !e.getProperty().getName().equals(mainOrg) || getDataEntity().getPkValue() != null) {
                listener.accept(e);
                return;
            }
            DynamicObject data = new DynamicObject(getEntityId());
            data.set(mainOrg, getDataEntity().get(mainOrg));
            setDataEntity(data);
            Transcript.add("new data of " + getEntityId() + " created again for " + mainOrg + " " + Transcript.show(data.get(mainOrg)));
            contextVariables.put("isChangingMainOrg", "true");
            newDataCreator.run();
            contextVariables.remove("isChangingMainOrg");
        });
    }
}
