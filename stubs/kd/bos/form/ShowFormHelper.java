// Stand-in for the platform's show-form helper: the parameter of a bill's list opened as a lookup.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        return createShowListForm(billFormId, isMultiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7ListStyle) {
        return createShowListForm(billFormId, isMultiSelect, f7ListStyle, false);
    }

    /** A modal lookup of the bill's list, single or multiple select, showing approved data when asked. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7ListStyle, boolean isShowApproved) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(billFormId);
        param.setFormId("bos_listf7");
        param.setLookUp(true);
        param.setMultiSelect(isMultiSelect);
        param.setShowApproved(isShowApproved);
        param.getOpenStyle().setShowType(ShowType.Modal);
        return param;
    }
}
