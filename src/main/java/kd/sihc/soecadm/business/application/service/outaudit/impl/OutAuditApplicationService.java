package kd.sihc.soecadm.business.application.service.outaudit.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.application.service.outaudit.IOutAuditApplicationService;

/**
 * 离任审计应用服务
 */
public class OutAuditApplicationService implements IOutAuditApplicationService {

    private static final HRBaseServiceHelper OUTAUDIT_HELPER = new HRBaseServiceHelper("soecadm_outaudit");

    @Override
    public void setValueHandle(IFormView view, List<Long> outAuditIds) {
        IDataModel model = view.getModel();
        for (Long outAuditId : outAuditIds) {
            DynamicObject outAudit = OUTAUDIT_HELPER.loadSingle(outAuditId);
            if (outAudit == null) {
                continue;
            }
            int row = model.createNewEntryRow("entryentity");
            model.setValue("outauditid", outAuditId, row);
            model.setValue("fullname", outAudit.getString("fullname"), row);
            model.setValue("fullnumber", outAudit.getString("fullnumber"), row);
        }
    }

    @Override
    public void setBatchValueHandle(IFormView view, List<Long> outAuditIds) {
        setValueHandle(view, outAuditIds);
        view.getModel().setDataChanged(false);
    }
}
