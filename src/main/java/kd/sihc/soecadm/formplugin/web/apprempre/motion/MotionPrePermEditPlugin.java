/*
 * Widens the soecadm_motionpre data rule for the bill form, so motions can pass the
 * management-range check when their authorityentry is empty. preOpenForm and beforeDoOperation
 * both fetch the data rule for the relevant permission item from AuthorityExternalService. Where
 * the rule filters on authorityentry.authorg, they add an alternative that matches bills with an
 * empty authorityentry, then evaluate the bill against the result with JudgeFilterServiceHelper.
 * On open, a match marks the show parameter as having right; on an operation, it sets the
 * skipCheckDataPermission option. Operations also accept status A bills whose modifier id is 0,
 * the current user or CREATOR_ADMIN.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.util.JudgeFilterServiceHelper;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;

/**
 * @Description 数据规则插件
 */
public final class MotionPrePermEditPlugin extends HRCoreBaseBillEdit implements MotionPreConstants{

    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);

    private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE = ServiceFactory.getService(MotionPreQueryService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        // A new bill has no pk id and keeps the default permission handling.
        if (pkId == null) {
            return;
        }
        String permissionItemId = formShowParameter.getPermissionItemId();
        // Only the permission item id is passed here; the entity and operation key arguments are
        // null, unlike in beforeDoOperation.
        QFilter dataRule = AuthorityExternalService.getDataRule("soecadm_motionpre", permissionItemId, null, null, null);
        if (dataRule != null) {
            String property = dataRule.getProperty();
            //管理范围权限点需要单独处理，任免经办人为空也有权限
            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                // The alternative is ORed onto the returned rule object itself, so the filter
                // judged below includes it.
                dataRule.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
            } else {
                // When the top-level property differs, the nested filters are searched and each
                // one on authorityentry.authorg gets the empty-entry alternative in place.
                List<QFilter.QFilterNest> nests = dataRule.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest qFilterNest : nests) {
                        QFilter filter = qFilterNest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                            filter.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
                        }
                    }
                }
            }
        }

        //校验任免经办人
        DynamicObject dynamicObject = MOTIONPRE_QUERY_SERVICE.queryDynamicObjectByFilter(new QFilter("id", "=", pkId));
        // A null rule or a non-matching bill leaves hasRight as it was; this method only ever sets
        // it to true.
        if (dataRule != null && JudgeFilterServiceHelper.judgeFilter(dynamicObject, dataRule)) {
            formShowParameter.setHasRight(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        //获取当前需要设置的操作权限点
        String permissionItemId = formOperate.getPermissionItemId();

        // The full current entity and the operation key go into the rule lookup, unlike the open
        // path.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        QFilter dataRule = AuthorityExternalService.getDataRule("soecadm_motionpre", permissionItemId, null,dataEntity, formOperate.getOperateKey());

        // 设置业务单元管理范围信息
        MOTIONPRE_SERVICE.setAuthOrgInfo(this.getView(),dataEntity);

        if (dataRule != null) {
            String property = dataRule.getProperty();
            //管理范围权限点需要单独处理，任免经办人为空也有权限
            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                dataRule.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
            } else {
                List<QFilter.QFilterNest> nests = dataRule.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest qFilterNest : nests) {
                        QFilter filter = qFilterNest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                            filter.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
                        }
                    }
                }
            }

            // 或：保存状态，且修改人为空、当前用户或管理员
            QFilter saveStatus = new QFilter("motionstatus", "=", "A");
            // Example: a status A bill last modified by another ordinary user matches none of the
            // three modifier ids, so this alternative does not admit it.
            QFilter noPersonFilter = new QFilter("modifier.id", "=", 0L);
            noPersonFilter.or("modifier.id", "=", RequestContext.get().getCurrUserId());
            noPersonFilter.or("modifier.id", "=", AppRemRegConstants.CREATOR_ADMIN);
            saveStatus.and(noPersonFilter);
            // Added only when a rule exists; with no rule there is no save-status exception and
            // the option is not set.
            dataRule.or(saveStatus);
        }

        //校验任免经办人
        if (dataRule != null && JudgeFilterServiceHelper.judgeFilter(this.getModel().getDataEntity(), dataRule)) {
            // The option value is the string true.
            formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }


    }
}
