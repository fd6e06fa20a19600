/*
 * Loads raw rows of a given activity bill entity by primary key, returning only the id, full name,
 * full number and bill number columns.
 */
package kd.sihc.soecadm.business.domain.activity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动单据领域服务
 */
public class ActivityBillDomainService {

    /**
     * 查询活动单据的人员姓名、编号与单据编号
     *
     * @param ids 单据主键
     * @param entityNumber 活动单据实体编码
     * @return id、fullname、fullnumber、billno
     */
    public DynamicObject[] findNameNumberData(List<Long> ids, String entityNumber) {
        // The entity number picks which entity is queried. Only ids found in that entity produce a
        // row.
        return new HRBaseServiceHelper(entityNumber).queryOriginalArray("id,fullname,fullnumber,billno",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
