/*
 * Appends one person-entry row to the publication batch page for each publicity person loaded from
 * the given ids. Each row carries the person's id, name, number and the names of the proposed
 * positions joined together.
 */
package kd.sihc.soecadm.business.application.service.publication.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.application.service.publication.IPubBatApplicationService;

/**
 * 公示批次应用服务
 */
public class PubBatApplicationService implements IPubBatApplicationService {

    private static final HRBaseServiceHelper PUBPER_HELPER = new HRBaseServiceHelper("soecadm_pubper");

    /**
     * 每个公示人员一行：人员主键、姓名、工号与拟任职务（多个以“、”连接）
     */
    @Override
    public void setValueHandle(IFormView view, List<Long> pubPerIdList) {
        DynamicObject[] pubPers = PUBPER_HELPER.loadDynamicObjectArray(pubPerIdList.toArray());
        IDataModel model = view.getModel();
        for (DynamicObject pubPer : pubPers) {
            // Each loaded person gets its own new row, and the row index is used for every value
            // set on it.
            int row = model.createNewEntryRow("per_entity");
            model.setValue("pubperid", pubPer.getLong("id"), row);
            model.setValue("pubpername", pubPer.getString("fullname"), row);
            model.setValue("pubperno", pubPer.getString("fullnumber"), row);
            // Two proposed positions A and B give "A、B"; a person with no position entries gets an
            // empty string.
            String aposName = pubPer.getDynamicObjectCollection("aentryentity").stream()
                .map(aEntry -> aEntry.getString("aposition.name"))
                .collect(Collectors.joining("、"));
            model.setValue("aposname", aposName, row);
        }
    }
}
