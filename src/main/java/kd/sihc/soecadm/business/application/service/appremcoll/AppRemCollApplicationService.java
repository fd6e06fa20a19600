package kd.sihc.soecadm.business.application.service.appremcoll;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soecadm.business.domain.appremcoll.bo.AppRemCollEffectDateRange;

/**
 * 任免协作单应用服务
 */
public interface AppRemCollApplicationService {

    /**
     * 生效日期可选范围
     *
     * @param appRemColls 任免协作单
     * @return 有限制的单据各一条
     */
    List<AppRemCollEffectDateRange> getEffectDateRange(DynamicObject[] appRemColls);
}
