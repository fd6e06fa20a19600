// Stand-in for the platform's data-set field: its name, which is also its alias.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }
}
