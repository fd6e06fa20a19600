/*
 * Creates or updates appointment/removal person records in soecs_appremperson and returns the
 * saved record's id. A record is either tied to an internal employee or, for an outside person,
 * identified only by name.
 */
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
    private static final String TYPE_INNER = "0";

    /**
     * 任免人员类型：外部人员
     */
    private static final String TYPE_OUTER = "1";

    /**
     * 按员工新增或更新任免人员：员工已有任免人员时更新其姓名、工号，否则新建一个内部人员
     *
     * @param employee 员工
     * @return 任免人员id
     */
    public Long saveOrUpdateByEmployee(DynamicObject employee) {
        // Lookup is by employee id, so repeated calls for one employee update the same record
        // instead of adding another. Type is set only on creation, so an existing record keeps its
        // type.
        DynamicObject appRemPerson = APPREMPERSON_HELPER.loadDynamicObject(new QFilter("employee.id", "=", employee.getPkValue()));
        if (appRemPerson == null) {
            appRemPerson = APPREMPERSON_HELPER.generateEmptyDynamicObject();
            appRemPerson.set("employee", employee);
            appRemPerson.set("type", TYPE_INNER);
        }
        appRemPerson.set("name", employee.get("name"));
        appRemPerson.set("number", employee.get("number"));
        // The saved record's id is taken from saveOne's return value.
        return (Long) APPREMPERSON_HELPER.saveOne(appRemPerson);
    }

    /**
     * 按姓名新增或更新外部任免人员：已有的外部人员改名，否则新建一个外部人员
     *
     * @param appRemPerson 已有的任免人员，可为null
     * @param name 姓名
     * @return 任免人员id
     */
    public Long saveOrUpdateOuter(DynamicObject appRemPerson, String name) {
        // A given record is reused only if it is already an outside person. A null or internal
        // record leads to a new outside record, and the internal one is left unchanged.
        if (appRemPerson == null || !TYPE_OUTER.equals(appRemPerson.getString("type"))) {
            appRemPerson = APPREMPERSON_HELPER.generateEmptyDynamicObject();
            appRemPerson.set("type", TYPE_OUTER);
        }
        appRemPerson.set("name", name);
        return (Long) APPREMPERSON_HELPER.saveOne(appRemPerson);
    }
}
