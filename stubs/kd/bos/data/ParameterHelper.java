// Stand-in for the platform's parameter helper: adds a column to a fuzzy search setting.
package kd.bos.data;

import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;

public final class ParameterHelper {
    private ParameterHelper() {
    }

    public static void addItem(FuzzySearch setting, String field, String name, float width, boolean search) {
        addItem(setting, field, name, width, -1, 0, search);
    }

    /** Shows the field in the drop-down and, when search is true, searches in it. */
    public static void addItem(FuzzySearch setting, String field, String name, float width, int seq, int type, boolean search) {
        setting.getComboListFields().add(new ShowColumn(field, name, width));
        if (search) {
            setting.getSearchFields().add(field);
        }
    }
}
