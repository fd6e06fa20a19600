// Stand-in for the platform's list column as plug-ins see it before the columns are created.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);
}
