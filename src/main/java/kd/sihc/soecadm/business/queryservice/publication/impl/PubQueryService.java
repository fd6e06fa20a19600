/*
 * Loads one soecadm_pubbat batch record by primary key through a single helper bound to that
 * entity.
 */
package kd.sihc.soecadm.business.queryservice.publication.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.publication.IPubQueryService;

/**
 * 公示查询服务
 */
public class PubQueryService implements IPubQueryService {

    /**
     * Created once when the class loads and shared by all instances and threads.
     */
    private static final HRBaseServiceHelper PUBBAT_HELPER = new HRBaseServiceHelper("soecadm_pubbat");

    @Override
    public DynamicObject getPubBatById(Long id) {
        // The id is handed straight to the helper without a null check.
        return PUBBAT_HELPER.loadSingle(id);
    }
}
