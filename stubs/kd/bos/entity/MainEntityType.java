// Stand-in for the platform's main entity type: its name, display name and fields from the registry.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Registry;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        String name = Registry.form(getName()).getString("name");
        return new LocaleString(name == null ? getName() : name);
    }

    /** Fields and entries the registry declares, by key (the value is the field's type). */
    public Map<String, Object> getAllFields() {
        Map<String, Object> out = new LinkedHashMap<>(Registry.fieldsOf(getName()));
        for (String entry : Registry.entries(getName())) {
            out.put(entry, entry);
            out.putAll(Registry.fieldsOf(entry));
        }
        return out;
    }
}
