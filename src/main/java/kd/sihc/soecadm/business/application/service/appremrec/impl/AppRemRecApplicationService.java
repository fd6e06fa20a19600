/*
 * Answers single-record queries on the soecadm_appremrec entity by passing the fields and filter
 * straight to a shared HRBaseServiceHelper.
 */
package kd.sihc.soecadm.business.application.service.appremrec.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.application.service.appremrec.IAppRemRecApplicationService;

/**
 * 干部选拔任用工作纪实表应用服务
 */
public class AppRemRecApplicationService implements IAppRemRecApplicationService {

    private static final HRBaseServiceHelper APPREMREC_HELPER = new HRBaseServiceHelper("soecadm_appremrec");

    @Override
    public DynamicObject queryOne(String fields, QFilter filter) {
        return APPREMREC_HELPER.queryOne(fields, filter);
    }
}
