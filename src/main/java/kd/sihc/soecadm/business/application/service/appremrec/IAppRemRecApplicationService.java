package kd.sihc.soecadm.business.application.service.appremrec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 干部选拔任用工作纪实表应用服务
 */
public interface IAppRemRecApplicationService {

    /**
     * 查询一张纪实表
     *
     * @param fields 字段
     * @param filter 条件
     * @return 纪实表，没有时为null
     */
    DynamicObject queryOne(String fields, QFilter filter);
}
