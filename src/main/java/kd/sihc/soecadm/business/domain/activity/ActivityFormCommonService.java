/*
 * Shared helpers for activity forms that narrow F7 selection lists and decide whether attachments
 * are shown. The methods are independent of each other. Most add custom QFilters to a
 * BeforeF7SelectEvent before its list opens. One rewrites a filter for a related entity, and one
 * asks the permission service about the current user's query right.
 */
package kd.sihc.soecadm.business.domain.activity;

import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * 活动表单的公共服务：行政组织、岗位与人员的选择范围
 */
public class ActivityFormCommonService {

    /**
     * 由行政组织的过滤条件生成组织结构（管理范围）的过滤条件：结构行所指的行政组织满足同样的条件
     *
     * @param adminOrgFilter 行政组织过滤条件（按 id）
     * @return 组织结构过滤条件
     */
    public QFilter getStructFilter(QFilter adminOrgFilter) {
        // Keeps the operator and value and only re-roots the property under adminorg. For example,
        // a filter id in [1,2] becomes adminorg.id in [1,2].
        return new QFilter("adminorg." + adminOrgFilter.getProperty(), adminOrgFilter.getCP(), adminOrgFilter.getValue());
    }

    /**
     * 岗位只能选所选行政组织下的
     *
     * @param adminOrgId          行政组织
     * @param beforeF7SelectEvent 岗位 F7 事件
     */
    public void positionFilter(long adminOrgId, BeforeF7SelectEvent beforeF7SelectEvent) {
        // Positions are matched when their adminorg reference equals the chosen organization id.
        beforeF7SelectEvent.addCustomQFilter(new QFilter("adminorg", "=", adminOrgId));
    }

    /**
     * 人员的选择范围，按 F7 所选的对象：用户（bos_user）只能选员工类型的；员工（hrpi_employee）只能选任职关系当前有效且在职的
     *
     * @param beforeF7SelectEvent 人员 F7 事件
     */
    public void employeeFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The event's show parameter is cast to a list parameter. Its bill form id tells which
        // entity the F7 list shows.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("hrpi_employee".equals(showParameter.getBillFormId())) {
            // Both filters are added, so an employee must have a current employment relation and
            // also a labor status marked hired.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("hrpi_empentrel.iscurrentdata", "=", "1"));
            beforeF7SelectEvent.addCustomQFilter(new QFilter("hrpi_empentrel.laborrelstatus.ishired", "=", "1"));
        } else {
            // Any list other than hrpi_employee is limited to usertype 1.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("usertype", "=", "1"));
        }
    }

    /**
     * 当前用户是否有表单的查询权限，有权限时才展示附件
     *
     * @param formId 表单（实体）编码
     * @param appId 校验权限的应用
     * @return 有查询权限时为true
     */
    public boolean isHasAttatchQueryPerm(String formId, String appId) {
        // Uses the user of the current request and the query permission item constant.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, formId, AppRemRegConstants.PERM_ITEM_QUERY);
    }
}
