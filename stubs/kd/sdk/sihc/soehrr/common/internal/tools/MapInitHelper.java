// Stand-in for the sibling app's map builder: a modifiable map of the given keys and values, in order.
package kd.sdk.sihc.soehrr.common.internal.tools;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapInitHelper {
    private MapInitHelper() {
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(k1, v1);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2) {
        Map<K, V> map = ofMap(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
