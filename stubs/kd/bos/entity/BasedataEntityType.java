// Stand-in for the platform's base data entity type: its name and properties from the registry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    /** The property of a field, dotted paths included. */
    public IDataEntityProperty findProperty(String field) {
        return new IDataEntityProperty() {
            @Override
            public String getName() {
                return field;
            }

            @Override
            public Object getParent() {
                return BasedataEntityType.this;
            }
        };
    }
}
