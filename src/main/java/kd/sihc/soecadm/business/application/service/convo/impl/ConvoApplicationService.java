/*
 * Fills the multi-entry page's talk entry with one row per given talk id. It hands the page model,
 * the talk entity helper, the entry name convo_entity and the id field convoid to the shared
 * ActivityBillApplicationService.
 */
package kd.sihc.soecadm.business.application.service.convo.impl;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.application.service.activity.ActivityBillApplicationService;
import kd.sihc.soecadm.business.application.service.convo.IConvoApplicationService;

/**
 * 任职谈话应用服务
 */
public class ConvoApplicationService implements IConvoApplicationService {

    private static final HRBaseServiceHelper CONVO_HELPER = new HRBaseServiceHelper("soecadm_convo");

    private static final ActivityBillApplicationService ACTIVITY_BILL_SERVICE = new ActivityBillApplicationService();

    @Override
    public void setValueHandle(IFormView view, List<Long> convoIds) {
        ACTIVITY_BILL_SERVICE.addBillRows(view.getModel(), CONVO_HELPER, convoIds, "convo_entity", "convoid");
    }
}
