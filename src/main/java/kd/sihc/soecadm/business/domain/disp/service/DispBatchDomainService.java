/*
 * Looks up dispatch batches, either as ids of batches whose dispbatchapprem entries reference
 * given appointment-removal registrations, or as full batches loaded by id.
 */
package kd.sihc.soecadm.business.domain.disp.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 派遣批次领域服务
 */
public class DispBatchDomainService {

    private static final HRBaseServiceHelper DISPBATCH_HELPER = new HRBaseServiceHelper("soecadm_dispbatch");

    /**
     * 含这些任免登记的派遣批次
     *
     * @param appRemRegIds 任免登记主键
     * @return 派遣批次主键
     */
    public List<Long> queryDispBatchIdsByAppRemRegIds(List<Long> appRemRegIds) {
        // The filter is on an entry field, so a batch matches when any of its entries does. Only
        // id is selected, and rows come in id order.
        DynamicObject[] dispBatchs = DISPBATCH_HELPER.query("id",
                new QFilter[]{new QFilter("dispbatchapprem.appremregid", "in", appRemRegIds)}, "id");
        return Arrays.stream(dispBatchs).map(dispBatch -> dispBatch.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 按主键加载派遣批次
     *
     * @param dispBatchIds 派遣批次主键
     * @return 派遣批次
     */
    public DynamicObject[] queryDispBatchByIds(List<Long> dispBatchIds) {
        return DISPBATCH_HELPER.loadDynamicObjectArray(dispBatchIds.toArray());
    }
}
