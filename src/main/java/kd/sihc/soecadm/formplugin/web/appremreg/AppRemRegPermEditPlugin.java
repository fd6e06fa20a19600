/*
 * Before every operation on the registration bill, the data-permission rule is fetched and widened
 * with appremmethod conditions. The rule then decides whether the operation may skip the
 * data-permission check. A bill not yet saved is tested in memory against the rule. A saved bill
 * is allowed only if its id is among the ids the rule matches in storage. The only effect is the
 * "skipCheckDataPermission" option variable.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.util.JudgeFilterServiceHelper;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * @Description 任免登记单-权限控制
 */
public final class AppRemRegPermEditPlugin extends HRCoreBaseBillEdit implements AppRemRegConstants {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String permissionItemId = formOperate.getPermissionItemId();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The rule comes for this entity, permission item, current entity and operation. A null
        // rule means nothing is widened, and a new bill then gets no skip flag.
        QFilter dataRule = AuthorityExternalService.getDataRule("soecadm_appremreg", permissionItemId, null, dataEntity, operateKey);
        if (dataRule != null) {
            String property = dataRule.getProperty();
            // If the top-level rule filters on authorg, any bill with appremmethod "0" passes
            // whatever its org. For save, presubmit and submit, bills with any other appremmethod
            // value are added too.
            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                dataRule.or(new QFilter("appremmethod", "=", "0"));
                if (HRStringUtils.equals("save", operateKey)
                        || HRStringUtils.equals("presubmit", operateKey)
                        || HRStringUtils.equals("submit", operateKey)) {
                    dataRule.or(new QFilter("appremmethod", "!=", "0"));
                }
            } else {
                // Otherwise each nested filter on authorg is widened in the same way. Nests on
                // other properties are left unchanged.
                List<QFilter.QFilterNest> nests = dataRule.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                            filter.or(new QFilter("appremmethod", "=", "0"));
                            if (HRStringUtils.equals("save", operateKey)
                                    || HRStringUtils.equals("presubmit", operateKey)
                                    || HRStringUtils.equals("submit", operateKey)) {
                                filter.or(new QFilter("appremmethod", "!=", "0"));
                            }
                        }
                    }
                }
            }
        }

        // An id of 0 means the bill has no stored row yet, so the rule is judged against the
        // in-memory entity instead of a query.
        long appRemRegId = this.getModel().getDataEntity().getLong("id");
        Long zero = 0L;
        if (zero.equals(appRemRegId)) {
            if (dataRule != null && JudgeFilterServiceHelper.judgeFilter(this.getModel().getDataEntity(), dataRule)) {
                formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
            }
        } else {
            // All ids that match the rule are loaded. The skip flag is set only if this bill's id
            // is among them, so id 42 passes only if 42 is returned.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_appremreg");
            DynamicObject[] objects = serviceHelper.query("id", new QFilter[]{dataRule});
            List<Long> appRemRegIds = Arrays.stream(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
            boolean hasRight = true;
            if(!appRemRegIds.contains(appRemRegId)){
                hasRight = false;
            }
            if (hasRight) {
                formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
            }
        }
    }
}
