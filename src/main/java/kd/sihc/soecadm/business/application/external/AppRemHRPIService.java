/*
 * Static query facade over two personnel entities: employee post/org relations (hrpi_empposorgrel)
 * and appointment/removal relations (hrpi_appointremoverel). Many methods filter by employee id
 * and by businessstatus "1"; others take relation ids instead. The appointment/removal entity
 * links to a post relation through its empposrel field. That is why post-relation ids returned
 * here can be passed to getExpireStatusAppRemRel and getAppointRemoveRelDyn.
 */
package kd.sihc.soecadm.business.application.external;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员信息（任职经历、任免经历）查询服务
 */
public final class AppRemHRPIService {

    /** 员工任职经历 */
    private static final HRBaseServiceHelper EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    /** 员工任免经历 */
    private static final HRBaseServiceHelper APPOINTREMOVEREL_HELPER = new HRBaseServiceHelper("hrpi_appointremoverel");

    /** 业务状态：有效 */
    private static final String BUSINESS_STATUS_VALID = "1";

    /** 任免状态：已到期 */
    private static final String APPREM_STATUS_EXPIRE = "2";

    /**
     * No instances; every member is static.
     */
    private AppRemHRPIService() {
    }

    /**
     * 人员业务状态有效的任职经历
     *
     * @param employeeId 员工id
     * @return 任职经历
     */
    public static DynamicObject[] getValidBusinessStatusEmpOrgRel(Long employeeId) {
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        filter.and(new QFilter("businessstatus", "=", BUSINESS_STATUS_VALID));
        return EMPPOSORGREL_HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * 人员所有业务状态的任职经历
     *
     * @param employeeId 员工id
     * @return 任职经历
     */
    public static DynamicObject[] getAllBusinessStatusEmpOrgRel(Long employeeId) {
        // Same as the valid-status query but without the businessstatus condition, so ended
        // relations are included too.
        return EMPPOSORGREL_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("employee.id", "=", employeeId)});
    }

    /**
     * 人员当前的主任职经历：业务状态有效的主任职
     *
     * @param employeeIds 员工id
     * @return 员工id -> 任职经历id，没有主任职的员工不在其中
     */
    public static Map<Long, Long> getEmpposorgrelMapByEmpId(List<Long> employeeIds) {
        QFilter filter = new QFilter("employee.id", "in", employeeIds);
        filter.and(new QFilter("businessstatus", "=", BUSINESS_STATUS_VALID));
        // Only valid, primary relations are read, and only id and employee.id are fetched for
        // building the map.
        filter.and(new QFilter("isprimary", "=", true));
        Map<Long, Long> empposorgrelMap = new HashMap<>(16);
        for (DynamicObject rel : EMPPOSORGREL_HELPER.queryOriginalCollection("id,employee.id", new QFilter[]{filter})) {
            // putIfAbsent keeps the first row returned for an employee. If one person has two
            // valid primary relations, only one id survives, and which one depends on query order.
            empposorgrelMap.putIfAbsent(rel.getLong("employee.id"), rel.getLong("id"));
        }
        return empposorgrelMap;
    }

    /**
     * 按id查询任职经历
     *
     * @param empposorgrelId 任职经历id
     * @return 任职经历，无则为null
     */
    public static DynamicObject getEmpposorgrelDynWithId(Long empposorgrelId) {
        // Null and 0 both count as no id and return null before any database access.
        if (empposorgrelId == null || empposorgrelId == 0L) {
            return null;
        }
        // Loads the full relation by primary key.
        return EMPPOSORGREL_HELPER.loadSingle(empposorgrelId);
    }

    /**
     * 按id批量查询任职经历
     *
     * @param empposorgrelIds 任职经历id
     * @return 任职经历
     */
    public static DynamicObject[] getEmpposorgrels(List<Object> empposorgrelIds) {
        return EMPPOSORGREL_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", empposorgrelIds)});
    }

    /**
     * 任免状态已到期的任免经历所对应的任职经历id
     *
     * @param empposorgrelIds 任职经历id
     * @return 其中任免状态已到期的任职经历id
     */
    public static List<Long> getExpireStatusAppRemRel(List<Long> empposorgrelIds) {
        // Only appointment/removal relations with status "2" match. The result lists their
        // empposrel ids without distinct, so an id repeats when several expired relations point at
        // the same post relation.
        QFilter filter = new QFilter("empposrel.id", "in", empposorgrelIds);
        filter.and(new QFilter("appremstatus", "=", APPREM_STATUS_EXPIRE));
        return APPOINTREMOVEREL_HELPER.queryOriginalCollection("empposrel.id", new QFilter[]{filter}).stream()
                .map(rel -> rel.getLong("empposrel.id")).collect(Collectors.toList());
    }

    /**
     * 任职经历对应的业务状态有效的任免经历
     *
     * @param empposorgrelId 任职经历id
     * @return 任免经历，无则为null
     */
    public static DynamicObject getAppointRemoveRelDyn(Long empposorgrelId) {
        QFilter filter = new QFilter("empposrel.id", "=", empposorgrelId);
        filter.and(new QFilter("businessstatus", "=", BUSINESS_STATUS_VALID));
        // The filter pairs the post-relation link with valid business status, so ended
        // appointment/removal relations are not returned.
        return APPOINTREMOVEREL_HELPER.loadDynamicObject(filter);
    }

    /**
     * 补录时可免职的任免经历：人员业务状态有效的任免经历
     *
     * @param employeeId 员工id
     * @return 任免经历
     */
    public static DynamicObject[] getSupAppRemRel(Long employeeId) {
        // Delegates unchanged, so supplementary-entry candidates are exactly the employee's valid
        // relations.
        return getValidBusinessStatusAppRemRel(employeeId);
    }

    /**
     * 干部人员id：存在业务状态有效的任免经历的人员
     *
     * @return 员工id
     */
    public static List<Long> getCadreEmployeeIds() {
        QFilter filter = new QFilter("businessstatus", "=", BUSINESS_STATUS_VALID);
        // Scans every valid relation with no employee filter. distinct collapses people with
        // several valid relations: rows for employees 5, 5, 7 give [5, 7] in first-seen order.
        return APPOINTREMOVEREL_HELPER.queryOriginalCollection("employee.id", new QFilter[]{filter}).stream()
                .map(rel -> rel.getLong("employee.id")).distinct().collect(Collectors.toList());
    }

    /**
     * 人员业务状态有效的任免经历（生效的任免经历）
     *
     * @param employeeId 员工id
     * @return 任免经历
     */
    public static DynamicObject[] getValidBusinessStatusAppRemRel(Long employeeId) {
        // Uses the same filter builder as the existence check, so isCadre-style checks and this
        // list agree on which rows count.
        return APPOINTREMOVEREL_HELPER.loadDynamicObjectArray(new QFilter[]{validBusinessStatusAppRemRelFilter(employeeId)});
    }

    /**
     * 人员是否有业务状态有效的任免经历
     *
     * @param employeeId 员工id
     * @return 有时为true
     */
    public static boolean existsValidBusinessStatusAppRemRel(Long employeeId) {
        return APPOINTREMOVEREL_HELPER.isExists(validBusinessStatusAppRemRelFilter(employeeId));
    }

    /**
     * A new filter is built on each call because and() is applied to the receiver; reusing one
     * instance across queries would pile up conditions.
     */
    private static QFilter validBusinessStatusAppRemRelFilter(Long employeeId) {
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        filter.and(new QFilter("businessstatus", "=", BUSINESS_STATUS_VALID));
        return filter;
    }
}
