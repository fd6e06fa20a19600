/*
 * Looks up evaluated persons in soecadm_demevalper by appointment registration or by id list. It
 * also finds an appointee's primary job relation by asking AppRemHRPIService for the employee's
 * valid relations. No state is shared beyond the static helper.
 */
package kd.sihc.soecadm.business.queryservice.demeval.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalPerQueryService;

/**
 * 测评人员查询服务
 */
public class DemEvalPerQueryServiceImpl implements IDemEvalPerQueryService {

    private static final HRBaseServiceHelper DEMEVALPER_HELPER = new HRBaseServiceHelper("soecadm_demevalper");

    @Override
    public DynamicObject getDemEvalPerByAppRemRegId(Long appRemRegId) {
        // Only one object is returned, even if several evaluated persons point to the same
        // registration.
        return DEMEVALPER_HELPER.loadDynamicObject(new QFilter("appremregid", "=", appRemRegId));
    }

    @Override
    public List<DynamicObject> getDemEvalPerByIdList(List<Long> demEvalPerIds) {
        // Sized for the best case in which every id is found.
        List<DynamicObject> demEvalPers = new ArrayList<>(demEvalPerIds.size());
        for (Long demEvalPerId : demEvalPerIds) {
            // Each id is loaded with its own call, so n ids cost n loads. The results keep the
            // input order.
            DynamicObject demEvalPer = DEMEVALPER_HELPER.loadSingle(demEvalPerId);
            // Ids with no record are skipped. For ids [1, 2, 3] with 2 missing, the result is [p1,
            // p3], so positions no longer match the input list.
            if (Objects.nonNull(demEvalPer)) {
                demEvalPers.add(demEvalPer);
            }
        }
        return demEvalPers;
    }

    @Override
    public Long getEmpposorgrelIdByAppRemPer(DynamicObject appRemPer) {
        if (Objects.isNull(appRemPer)) {
            return null;
        }
        // The first relation flagged isprimary wins. If none is primary or the list is empty, the
        // loop ends and null is returned.
        for (DynamicObject empPosOrgRel : AppRemHRPIService.getValidBusinessStatusEmpOrgRel(appRemPer.getLong("employee.id"))) {
            if (empPosOrgRel.getBoolean("isprimary")) {
                return (Long) empPosOrgRel.getPkValue();
            }
        }
        return null;
    }
}
