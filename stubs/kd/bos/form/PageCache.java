// Stand-in for the platform's page cache: strings kept per page.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values live only in this instance's map, not in a cache shared by page id.
 */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    public PageCache() {
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
