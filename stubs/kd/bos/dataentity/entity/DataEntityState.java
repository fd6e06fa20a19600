// Stand-in for the platform's data entity state: which properties count as changed by the user.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Set<Integer> bizChanged = new HashSet<>();

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    /** The ordinals of the properties changed by the user, in order. */
    public List<Integer> getBizChangedProperties() {
        List<Integer> out = new ArrayList<>(bizChanged);
        Collections.sort(out);
        return out;
    }
}
