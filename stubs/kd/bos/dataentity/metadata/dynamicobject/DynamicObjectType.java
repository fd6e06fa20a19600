// Stand-in for the platform's entity type: a name and the property names the registry declares.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import standin.Registry;

public class DynamicObjectType implements Serializable {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    /** Property names declared for this entity in the registry. */
    public List<String> getPropertyNames() {
        return new ArrayList<>(Registry.fieldsOf(name).keySet());
    }

    public boolean hasProperty(String prop) {
        return Registry.fieldsOf(name).containsKey(prop);
    }
}
