/*
 * Loads democratic evaluations from soecadm_demeval by primary key, by an evaluated person found
 * in the evalrealentry entries, or by evaluation task.
 */
package kd.sihc.soecadm.business.queryservice.demeval.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;

/**
 * 民主测评查询服务
 */
public class DemEvalQueryServiceImpl implements IDemEvalQueryService {

    private static final HRBaseServiceHelper DEMEVAL_HELPER = new HRBaseServiceHelper("soecadm_demeval");

    @Override
    public DynamicObject getDemEvalById(Long demEvalId) {
        return DEMEVAL_HELPER.loadSingle(demEvalId);
    }

    @Override
    public DynamicObject getDemEvalByPerId(Long demEvalPerId) {
        // The filter is on an entry field, so an evaluation matches when any of its evalrealentry
        // rows holds that person. Only one evaluation comes back, even if several match.
        return DEMEVAL_HELPER.loadDynamicObject(new QFilter("evalrealentry.demevalper", "=", demEvalPerId));
    }

    @Override
    public DynamicObject getDemEvalByEvalTaskId(Long evalTaskId) {
        // Only one evaluation is returned for a task.
        return DEMEVAL_HELPER.loadDynamicObject(new QFilter("evaltask", "=", evalTaskId));
    }
}
