// Stand-in for the platform's column of a lookup drop-down: field, caption and width.
package kd.bos.entity.param;

public class ShowColumn {
    private String id;
    private String name;
    private float width;

    public ShowColumn() {
    }

    public ShowColumn(String id, String name, float width) {
        this.id = id;
        this.name = name;
        this.width = width;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id == null ? "" : id;
    }
}
