package kd.sihc.soecadm.business.application.service.convo.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.application.service.convo.IConvoApplicationService;

/**
 * 任职谈话应用服务
 */
public class ConvoApplicationService implements IConvoApplicationService {

    private static final HRBaseServiceHelper CONVO_HELPER = new HRBaseServiceHelper("soecadm_convo");

    @Override
    public void setValueHandle(IFormView view, List<Long> convoIds) {
        IDataModel model = view.getModel();
        for (Long convoId : convoIds) {
            DynamicObject convo = CONVO_HELPER.loadSingle(convoId);
            if (convo == null) {
                continue;
            }
            int row = model.createNewEntryRow("convo_entity");
            model.setValue("convoid", convoId, row);
            model.setValue("fullname", convo.getString("fullname"), row);
            model.setValue("fullnumber", convo.getString("fullnumber"), row);
        }
    }
}
