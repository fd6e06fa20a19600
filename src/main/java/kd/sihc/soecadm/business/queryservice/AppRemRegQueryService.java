package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免登记查询服务
 */
public class AppRemRegQueryService {

    private static final HRBaseServiceHelper APPREMREG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    /**
     * 按主键加载任免登记（含分录）
     *
     * @param appRemRegId 任免登记主键
     * @return 任免登记
     */
    public DynamicObject getAppRemReg(Long appRemRegId) {
        return APPREMREG_HELPER.loadSingle(appRemRegId);
    }
}
