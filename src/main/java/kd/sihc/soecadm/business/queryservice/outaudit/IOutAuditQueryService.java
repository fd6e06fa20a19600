package kd.sihc.soecadm.business.queryservice.outaudit;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 离任审计查询服务
 */
public interface IOutAuditQueryService {

    /**
     * 按主键查询离任审计
     *
     * @param outAuditId 离任审计主键
     * @return 离任审计，没有时为null
     */
    DynamicObject getOutAuditById(Long outAuditId);
}
