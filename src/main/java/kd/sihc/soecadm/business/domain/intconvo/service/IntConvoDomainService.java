/*
 * Loads integrity-talk bills from soecadm_intconvo for a list of primary keys.
 */
package kd.sihc.soecadm.business.domain.intconvo.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 廉政谈话领域服务
 */
public class IntConvoDomainService {

    private static final HRBaseServiceHelper INTCONVO_HELPER = new HRBaseServiceHelper("soecadm_intconvo");

    /**
     * 按主键查询廉政谈话单据
     *
     * @param intConvoIds 廉政谈话主键
     * @return 廉政谈话单据
     */
    public DynamicObject[] getIntConvoBillsByIds(List<Long> intConvoIds) {
        // This is an id "in" filter, so ids without a bill are simply absent from the result.
        return INTCONVO_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", intConvoIds)});
    }
}
