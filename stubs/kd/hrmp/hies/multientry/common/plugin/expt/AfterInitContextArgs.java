// Stand-in for the multi-entry export framework's context event: the form's data and the file name.
package kd.hrmp.hies.multientry.common.plugin.expt;

import kd.bos.entity.datamodel.IDataModel;

public class AfterInitContextArgs {
    private final IDataModel dataModel;
    private String fileName;

    public AfterInitContextArgs(IDataModel dataModel, String fileName) {
        this.dataModel = dataModel;
        this.fileName = fileName;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
