// Stand-in for the platform's property of an entity type: its name and position.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final DynamicObjectType parent;
    private final String name;
    private final int ordinal;

    public DynamicProperty(DynamicObjectType parent, String name, int ordinal) {
        this.parent = parent;
        this.name = name;
        this.ordinal = ordinal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    /** The property's value on an object of the type. */
    public Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(name);
    }

    public int getOrdinal() {
        return ordinal;
    }
}
