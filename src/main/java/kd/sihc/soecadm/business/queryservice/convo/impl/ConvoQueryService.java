/*
 * Loads one appointment talk by primary key from soecadm_convo through a single static helper
 * shared by all instances.
 */
package kd.sihc.soecadm.business.queryservice.convo.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.convo.IConvoQueryService;

/**
 * 任职谈话查询服务
 */
public class ConvoQueryService implements IConvoQueryService {

    private static final HRBaseServiceHelper CONVO_HELPER = new HRBaseServiceHelper("soecadm_convo");

    @Override
    public DynamicObject getConvoById(Long convoId) {
        return CONVO_HELPER.loadSingle(convoId);
    }
}
