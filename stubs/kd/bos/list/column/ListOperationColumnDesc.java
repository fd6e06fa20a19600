// Stand-in for the descriptor of a list's operation column, the source of its packageData events.
package kd.bos.list.column;

public class ListOperationColumnDesc {
    private final String key;

    public ListOperationColumnDesc(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
