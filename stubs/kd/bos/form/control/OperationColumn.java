// Stand-in for the platform's operation column of an entry grid: a control whose cells are operation items.
package kd.bos.form.control;

public class OperationColumn extends Control {
    public OperationColumn() {
    }

    public OperationColumn(String key) {
        setKey(key);
    }
}
