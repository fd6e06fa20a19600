package kd.sihc.soecadm.business.queryservice.demeval;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 测评人员查询服务
 */
public interface IDemEvalPerQueryService {

    /**
     * 任免登记的测评人员
     *
     * @param appRemRegId 任免登记主键
     * @return 测评人员，没有时为null
     */
    DynamicObject getDemEvalPerByAppRemRegId(Long appRemRegId);

    /**
     * 按主键查询测评人员，顺序同主键
     *
     * @param demEvalPerIds 测评人员主键
     * @return 测评人员
     */
    List<DynamicObject> getDemEvalPerByIdList(List<Long> demEvalPerIds);

    /**
     * 任免人员（所对应员工）的主任职经历
     *
     * @param appRemPer 任免人员
     * @return 任职经历主键，没有时为null
     */
    Long getEmpposorgrelIdByAppRemPer(DynamicObject appRemPer);
}
