// Stand-in for the platform's entity type: a name and the property names the registry declares.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Registry;

public class DynamicObjectType implements Serializable {
    private final String name;
    private final List<IDataEntityProperty> added = new ArrayList<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Property names declared for this entity in the registry, then those added at run time. */
    public List<String> getPropertyNames() {
        List<String> out = new ArrayList<>(Registry.fieldsOf(name).keySet());
        for (IDataEntityProperty p : added) {
            out.add(p.getName());
        }
        return out;
    }

    /** The properties: those the registry declares, then those added at run time. */
    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection out = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
        for (String field : Registry.fieldsOf(name).keySet()) {
            out.add(new IDataEntityProperty() {
                @Override
                public String getName() {
                    return field;
                }

                @Override
                public Object getParent() {
                    return DynamicObjectType.this;
                }
            });
        }
        out.addAll(added);
        return out;
    }

    /** The properties a form serializes to its client: all of them here. */
    public List<IDataEntityProperty> getJsonSerializerProperties() {
        return getProperties();
    }

    /** A property by name, at its position among the property names, or null. */
    public DynamicProperty getProperty(String prop) {
        int ordinal = getPropertyNames().indexOf(prop);
        return ordinal < 0 ? null : new DynamicProperty(this, prop, ordinal);
    }

    /** Adds a property at run time (a list page's extra columns). */
    public void addProperty(IDataEntityProperty property) {
        added.add(property);
    }
}
