/*
 * Singleton that loads one check bill by key, for whichever check entity number the caller passes.
 */
package kd.sihc.soecadm.business.domain.subcheck.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soecadm.business.domain.repository.common.CommonRepository;

/**
 * 核查（档案审核、信访举报核查、征求意见）领域服务
 */
public final class SubCheckService {

    private static final SubCheckService INSTANCE = new SubCheckService();

    private SubCheckService() {
    }

    public static SubCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * 按主键查询核查单据
     *
     * @param id 主键
     * @param entityNum 核查单据实体编码
     * @return 核查单据，没有时为null
     */
    public DynamicObject queryOneData(Long id, String entityNum) {
        // CommonRepository.selectById builds a helper for the given entity and loads the full
        // bill.
        return CommonRepository.selectById(id, entityNum);
    }
}
