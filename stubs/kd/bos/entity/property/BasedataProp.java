// Stand-in for the platform's reference field property: name, referenced type, id property and default.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Only the name can be read back here; the other setters store values that nothing in this stub
 * reads.
 */
public class BasedataProp implements IDataEntityProperty {
    private String name;
    private DynamicObjectType complexType;
    private boolean dbIgnore;
    private String refIdPropName;
    private Object defaultValue;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object getParent() {
        return null;
    }
}
