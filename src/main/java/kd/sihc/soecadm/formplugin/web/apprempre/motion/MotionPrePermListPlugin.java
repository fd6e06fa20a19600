/*
 * Restricts the motion list query and widens its data-permission filters, and checks for each
 * operation whether the selected bills may skip the data permission check. setFilter always adds a
 * custom filter admitting any bill not in status A, or a status A bill whose modifier id is 0, the
 * current user or CREATOR_ADMIN. For each data-permission filter on authorityentry.authorg,
 * directly or in a nest, it ORs in bills with no authorityentry and that same status A filter.
 * beforeDoOperation hands the selected ids to MotionPreService.isHasRightForOperate.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;

/**
 * @Description 数据规则插件
 */
public final class MotionPrePermListPlugin extends HRCoreBaseBillList implements  MotionPreConstants {

    private static final  MotionPreService motionPreService = new MotionPreService();

    @Override
    public void setFilter(SetFilterEvent event) {
        /*
         * 可查询所有非保存状态的动议，以及修改人为空、本人或管理员的保存状态动议
         */
        QFilter statusFilter = new QFilter("motionstatus", "!=", "A");

        QFilter saveStatus = new QFilter("motionstatus", "=", "A");
        QFilter noPersonFilter = new QFilter("modifier.id", "=", 0L);
        noPersonFilter.or("modifier.id", "=", RequestContext.get().getCurrUserId());
        noPersonFilter.or("modifier.id", "=", AppRemRegConstants.CREATOR_ADMIN);
        saveStatus.and(noPersonFilter);
        // statusFilter now reads: status not A, or status A with one of the three modifier ids.
        statusFilter.or(saveStatus);

        // Added as a custom filter, so it applies even when the data permission list is empty and
        // the method returns early.
        event.getCustomQFilters().add(statusFilter);
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        if (dataPermQFilters.isEmpty()) {
            return;
        }

        for (QFilter dataPermQFilter : dataPermQFilters) {
            if (dataPermQFilter == null) {
                continue;
            }
            String property = dataPermQFilter.getProperty();
            //管理范围权限点需要单独处理，任免经办人为空也有权限
            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                // Changed in place on the top-level filter; the saveStatus object ORed next is the
                // same instance used in statusFilter.
                dataPermQFilter.or(new QFilter("authorityentry", "=", null));
                // 或：保存状态，且修改人为空、当前用户或管理员
                dataPermQFilter.or(saveStatus);
                continue;
            }

            // For other properties the nests are searched, and the alternatives go onto the matching
            // nest, so the rule's other conditions still hold.
            List<QFilter.QFilterNest> nests = dataPermQFilter.getNests(true);
            if (HRCollUtil.isNotEmpty(nests)) {

                for (QFilter.QFilterNest qFilterNest : nests) {
                    QFilter filter = qFilterNest.getFilter();
                    if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                        filter.or(new QFilter("authorityentry", "=", null));
                        // 或：保存状态，且修改人为空、当前用户或管理员
                        filter.or(saveStatus);
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        // Primary keys of all selected rows; with no selection an empty list is passed.
        List<Long> idList = listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        //获取当前需要设置的操作权限点
        String permissionItemId = formOperate.getPermissionItemId();
        // A true result sets skipCheckDataPermission; false leaves the option unset rather than
        // setting it to false.
        boolean hasRight = motionPreService.isHasRightForOperate(idList, billFormId, permissionItemId);
        if (hasRight) {
            formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
    }
}
