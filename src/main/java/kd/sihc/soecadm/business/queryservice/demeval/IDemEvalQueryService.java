package kd.sihc.soecadm.business.queryservice.demeval;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 民主测评查询服务
 */
public interface IDemEvalQueryService {

    /**
     * 按主键查询民主测评
     *
     * @param demEvalId 民主测评主键
     * @return 民主测评，没有时为null
     */
    DynamicObject getDemEvalById(Long demEvalId);

    /**
     * 测评人员所在的民主测评（测评关系分录中有该测评人员）
     *
     * @param demEvalPerId 测评人员主键
     * @return 民主测评，没有时为null
     */
    DynamicObject getDemEvalByPerId(Long demEvalPerId);

    /**
     * 测评任务对应的民主测评
     *
     * @param evalTaskId 测评任务主键
     * @return 民主测评，没有时为null
     */
    DynamicObject getDemEvalByEvalTaskId(Long evalTaskId);
}
