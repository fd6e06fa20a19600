// Stand-in for the platform's fuzzy search setting of a lookup field: shown and searched fields.
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.List;

public class FuzzySearch {
    private final List<ShowColumn> comboListFields = new ArrayList<>();
    private final List<String> searchFields = new ArrayList<>();
    private int pageSize = 10;
    private boolean defaultSort = true;

    public List<ShowColumn> getComboListFields() {
        return comboListFields;
    }

    public List<String> getSearchFields() {
        return searchFields;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isDefaultSort() {
        return defaultSort;
    }
}
