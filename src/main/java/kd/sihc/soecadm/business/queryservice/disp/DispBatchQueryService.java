package kd.sihc.soecadm.business.queryservice.disp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 派遣批次查询服务
 */
public class DispBatchQueryService {

    private static final HRBaseServiceHelper DISPBATCH_HELPER = new HRBaseServiceHelper("soecadm_dispbatch");

    /**
     * 按主键加载派遣批次（含任免分录 dispbatchapprem）
     *
     * @param dispBatchId 派遣批次主键
     * @return 派遣批次，不存在时为 null
     */
    public DynamicObject queryDispBatchById(Long dispBatchId) {
        return DISPBATCH_HELPER.loadSingle(dispBatchId);
    }

    /**
     * 派遣批次的基本信息：批次号、派遣日期
     *
     * @param dispBatchId 派遣批次主键
     * @return 派遣批次，不存在时为 null
     */
    public DynamicObject queryDispBaseInfoBatchById(Long dispBatchId) {
        return DISPBATCH_HELPER.queryOriginalOne("id,dispbatchnumber,dispdate", dispBatchId);
    }
}
