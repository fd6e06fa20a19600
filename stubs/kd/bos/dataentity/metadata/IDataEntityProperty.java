// Stand-in for the platform's entity property: its name and the entity it belongs to.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    Object getParent();
}
