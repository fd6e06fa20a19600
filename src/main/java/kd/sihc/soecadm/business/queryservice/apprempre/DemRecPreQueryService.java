/*
 * Finds the democratic recommendation preparation that was created from a given motion
 * preparation, reading only its id from soecadm_demrecpre.
 */
package kd.sihc.soecadm.business.queryservice.apprempre;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 民主推荐准备查询服务
 */
public class DemRecPreQueryService {

    private static final HRBaseServiceHelper DEMRECPRE_HELPER = new HRBaseServiceHelper("soecadm_demrecpre");

    /**
     * 动议准备对应的民主推荐准备
     *
     * @param motionPreId 动议准备主键
     * @return 民主推荐准备主键，没有时为null
     */
    public Long queryDemRecPreIdByMotionPreId(Long motionPreId) {
        // Both null and 0 mean there is no motion preparation, since getMotionPreId returns 0 when
        // none is set. The query is skipped in that case.
        if (motionPreId == null || motionPreId == 0L) {
            return null;
        }
        DynamicObject demRecPre = DEMRECPRE_HELPER.queryOne("id", new QFilter("motionpre", "=", motionPreId));
        // The cast expects the primary key value to be a Long.
        return demRecPre == null ? null : (Long) demRecPre.getPkValue();
    }
}
