/*
 * Reads motion bills from soecadm_motion, either one by primary key or several by a list of keys.
 */
package kd.sihc.soecadm.business.domain.motion.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免动议领域服务
 */
public class MotionDomainService {

    private static final HRBaseServiceHelper MOTION_HELPER = new HRBaseServiceHelper("soecadm_motion");

    /**
     * 按主键读取已保存的动议单据
     *
     * @param id 动议主键，未保存的单据为空
     * @return 动议单据，不存在时为 null
     */
    public DynamicObject getMotionBillById(Long id) {
        return MOTION_HELPER.loadSingle(id);
    }

    /**
     * 按主键批量读取动议单据
     *
     * @param ids 动议主键
     * @return 动议单据
     */
    public DynamicObject[] getMotionBillsByIds(List<Long> ids) {
        // The Long list is passed as an Object array of keys to loadDynamicObjectArray.
        return MOTION_HELPER.loadDynamicObjectArray(ids.toArray());
    }
}
