/*
 * Lists the cadre files of one employee from soebs_cadrefile, loading only id, employee and
 * birthday.
 */
package kd.sihc.soecadm.business.queryservice.cadrefile.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.cadrefile.IQueryCadreFileQueryService;

/**
 * 干部档案查询服务实现
 */
public class QueryCadreFileImplQueryServiceImpl implements IQueryCadreFileQueryService {

    private static final HRBaseServiceHelper CADRE_FILE_HELPER = new HRBaseServiceHelper("soebs_cadrefile");

    @Override
    public List<DynamicObject> getCadreFileListByPersonId(long personId) {
        QFilter filter = new QFilter("employee", "=", personId);
        // Arrays.asList gives a fixed-size list backed by the query array. Callers can change
        // elements but cannot add or remove entries.
        return Arrays.asList(CADRE_FILE_HELPER.query("id,employee,birthday", new QFilter[] {filter}));
    }
}
