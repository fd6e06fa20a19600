package kd.sihc.soecadm.business.queryservice.cadrefile;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 干部档案查询服务
 */
public interface IQueryCadreFileQueryService {

    /**
     * 按人员（员工）查询干部档案
     *
     * @param personId 员工ID
     * @return 干部档案
     */
    List<DynamicObject> getCadreFileListByPersonId(long personId);
}
