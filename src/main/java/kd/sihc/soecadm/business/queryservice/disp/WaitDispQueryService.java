/*
 * Reads pending-dispatch records by id from soecadm_waitdisp, returning only each record's id and
 * the appointment it belongs to.
 */
package kd.sihc.soecadm.business.queryservice.disp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 待派遣查询服务
 */
public class WaitDispQueryService {

    private static final HRBaseServiceHelper WAITDISP_HELPER = new HRBaseServiceHelper("soecadm_waitdisp");

    /**
     * 按主键查询待派遣
     *
     * @param waitDispIds 待派遣主键
     * @return 待派遣（含所属任免 appremid）
     */
    public DynamicObject[] queryByIds(List<Long> waitDispIds) {
        // A single in-filter query covers the whole id list, and only id and appremid are read.
        return WAITDISP_HELPER.queryOriginalArray("id,appremid", new QFilter[]{new QFilter("id", "in", waitDispIds)});
    }
}
