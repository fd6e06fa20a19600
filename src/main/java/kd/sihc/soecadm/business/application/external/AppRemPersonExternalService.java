package kd.sihc.soecadm.business.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免人员外部服务
 */
public class AppRemPersonExternalService {

    private static final HRBaseServiceHelper APPREMPERSON_HELPER = new HRBaseServiceHelper("soecs_appremperson");

    /**
     * 任免人员类型：内部人员
     */
    private static final String TYPE_INNER = "1";

    /**
     * 按员工新增或更新任免人员：员工已有任免人员时更新其姓名、工号，否则新建一个内部人员
     *
     * @param employee 员工
     * @return 任免人员id
     */
    public Long saveOrUpdateByEmployee(DynamicObject employee) {
        DynamicObject appRemPerson = APPREMPERSON_HELPER.loadDynamicObject(new QFilter("employee.id", "=", employee.getPkValue()));
        if (appRemPerson == null) {
            appRemPerson = APPREMPERSON_HELPER.generateEmptyDynamicObject();
            appRemPerson.set("employee", employee);
            appRemPerson.set("type", TYPE_INNER);
        }
        appRemPerson.set("name", employee.get("name"));
        appRemPerson.set("number", employee.get("number"));
        return (Long) APPREMPERSON_HELPER.saveOne(appRemPerson);
    }
}
