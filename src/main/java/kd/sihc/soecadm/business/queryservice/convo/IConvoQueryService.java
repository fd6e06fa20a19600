package kd.sihc.soecadm.business.queryservice.convo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 任职谈话查询服务
 */
public interface IConvoQueryService {

    /**
     * 按主键查询任职谈话
     *
     * @param convoId 任职谈话主键
     * @return 任职谈话，没有时为null
     */
    DynamicObject getConvoById(Long convoId);
}
