// Stand-in for the multi-entry import framework's event before the rows are written onto the form.
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

public class BeforeBackFillDataEventArgs {
    private final List<EntryImptBillData> rowData;
    private final IFormView formView;

    public BeforeBackFillDataEventArgs(List<EntryImptBillData> rowData, IFormView formView) {
        this.rowData = rowData;
        this.formView = formView;
    }

    public List<EntryImptBillData> getRowData() {
        return rowData;
    }

    public IDataModel getDataModel() {
        return formView.getModel();
    }

    public IFormView getFormView() {
        return formView;
    }
}
