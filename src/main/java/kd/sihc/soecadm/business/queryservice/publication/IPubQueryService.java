package kd.sihc.soecadm.business.queryservice.publication;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 公示查询服务
 */
public interface IPubQueryService {

    /**
     * 按主键读取公示批次
     *
     * @param id 公示批次主键
     * @return 公示批次，不存在时为null
     */
    DynamicObject getPubBatById(Long id);
}
