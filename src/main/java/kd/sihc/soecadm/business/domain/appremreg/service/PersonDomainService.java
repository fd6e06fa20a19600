/*
 * Finds an employee by work number and start date. It queries hrpi_empposorgrel employment rows
 * rather than employees, then returns the employee referenced by the matching row.
 */
package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免人员领域服务
 */
public class PersonDomainService {

    /** 员工任职经历 */
    private static final HRBaseServiceHelper EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    /**
     * 按工号和入职日期查询员工：只查有业务状态有效的主任职的员工
     *
     * @param employeeNumber 工号
     * @param startDate      入职日期
     * @return 员工，无则为null
     */
    public DynamicObject queryEmployee(String employeeNumber, Date startDate) {
        QFilter filter = new QFilter("employee.empnumber", "=", employeeNumber);
        filter.and(new QFilter("employee.startdate", "=", startDate));
        // isprimary true and businessstatus 1 restrict the match to a valid primary post, so an
        // employee without one is not found.
        filter.and(new QFilter("isprimary", "=", true));
        filter.and(new QFilter("businessstatus", "=", "1"));
        DynamicObject mainPost = EMPPOSORGREL_HELPER.loadDynamicObject(filter);
        // When no row matches, the result is null.
        return mainPost == null ? null : mainPost.getDynamicObject("employee");
    }
}
