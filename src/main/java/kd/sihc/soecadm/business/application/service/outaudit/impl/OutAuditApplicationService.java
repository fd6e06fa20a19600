/*
 * Adds one entry row per outgoing audit id to the batch input page through the shared
 * ActivityBillApplicationService, using the entry entryentity and the id field outauditid. The
 * batch variant then clears the model's changed flag, so rows filled in on opening do not count as
 * user edits.
 */
package kd.sihc.soecadm.business.application.service.outaudit.impl;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.application.service.activity.ActivityBillApplicationService;
import kd.sihc.soecadm.business.application.service.outaudit.IOutAuditApplicationService;

/**
 * 离任审计应用服务
 */
public class OutAuditApplicationService implements IOutAuditApplicationService {

    private static final HRBaseServiceHelper OUTAUDIT_HELPER = new HRBaseServiceHelper("soecadm_outaudit");

    private static final ActivityBillApplicationService ACTIVITY_BILL_SERVICE = new ActivityBillApplicationService();

    @Override
    public void setValueHandle(IFormView view, List<Long> outAuditIds) {
        ACTIVITY_BILL_SERVICE.addBillRows(view.getModel(), OUTAUDIT_HELPER, outAuditIds, "entryentity", "outauditid");
    }

    @Override
    public void setBatchValueHandle(IFormView view, List<Long> outAuditIds) {
        setValueHandle(view, outAuditIds);
        // Must run after the rows are added; in the reverse order, the new rows would leave the
        // page marked as changed.
        view.getModel().setDataChanged(false);
    }
}
