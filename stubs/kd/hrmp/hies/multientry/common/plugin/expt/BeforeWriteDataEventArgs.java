// Stand-in for the multi-entry export framework's write event: the rows about to be written (each
// {"cells": {column: {"val": value}}}) and the form's data.
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class BeforeWriteDataEventArgs {
    private final List<Map<String, Object>> rows;
    private final IDataModel dataModel;

    public BeforeWriteDataEventArgs(List<Map<String, Object>> rows, IDataModel dataModel) {
        this.rows = rows;
        this.dataModel = dataModel;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }
}
