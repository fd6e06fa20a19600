// Stand-in for the platform's form metadata cache: a list design exists for each registered entity.
package kd.bos.form;

import standin.Registry;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The list design of an entity, or null when the registry has none. */
    public static Object getListFormConfig(String entityNumber) {
        return Registry.has(entityNumber) ? Registry.form(entityNumber) : null;
    }
}
