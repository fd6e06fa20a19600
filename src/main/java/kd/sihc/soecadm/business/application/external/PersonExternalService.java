package kd.sihc.soecadm.business.application.external;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员外部服务
 */
public final class PersonExternalService {

    private static final HRBaseServiceHelper APPOINTREMOVEREL_HELPER = new HRBaseServiceHelper("hrpi_appointremoverel");

    private PersonExternalService() {
    }

    /**
     * 是否干部：存在业务状态有效的任免经历
     *
     * @param employeeId 员工id
     * @return 是否干部
     */
    public static boolean isCadre(Long employeeId) {
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        filter.and(new QFilter("businessstatus", "=", "1"));
        return APPOINTREMOVEREL_HELPER.isExists(filter);
    }
}
