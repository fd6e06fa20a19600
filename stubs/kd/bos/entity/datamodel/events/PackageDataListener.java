// Stand-in for the platform's listener of a grid's cell packaging.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
