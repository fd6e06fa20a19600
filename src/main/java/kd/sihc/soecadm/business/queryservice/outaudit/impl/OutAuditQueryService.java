/*
 * Loads one soecadm_outaudit record by primary key through a single helper bound to that entity.
 */
package kd.sihc.soecadm.business.queryservice.outaudit.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.outaudit.IOutAuditQueryService;

/**
 * 离任审计查询服务
 */
public class OutAuditQueryService implements IOutAuditQueryService {

    /**
     * Created once when the class loads and shared by every instance and caller thread.
     */
    private static final HRBaseServiceHelper OUTAUDIT_HELPER = new HRBaseServiceHelper("soecadm_outaudit");

    @Override
    public DynamicObject getOutAuditById(Long outAuditId) {
        // The key is passed through unchecked; no null test is made here.
        return OUTAUDIT_HELPER.loadSingle(outAuditId);
    }
}
