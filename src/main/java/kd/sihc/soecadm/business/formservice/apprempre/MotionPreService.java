package kd.sihc.soecadm.business.formservice.apprempre;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 动议准备表单服务
 */
public class MotionPreService {

    private static final HRBaseServiceHelper APPOINTREMOVEREL_HELPER = new HRBaseServiceHelper("hrpi_appointremoverel");

    /**
     * 人员业务状态有效的任免经历，主任职在前，其余按开始日期倒序
     *
     * @param employeeId 员工id
     * @return 任免经历
     */
    public List<DynamicObject> sortedAppRemRelList(Long employeeId) {
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        filter.and(new QFilter("businessstatus", "=", "1"));
        return Arrays.asList(APPOINTREMOVEREL_HELPER.query("id,employee,company,adminorg,position,job,postype,isprimappoint,empposrel,startdate",
                new QFilter[]{filter}, "isprimappoint desc,startdate desc"));
    }
}
