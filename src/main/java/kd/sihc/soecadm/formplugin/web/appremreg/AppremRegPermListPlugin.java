/*
 * Applies custom data-permission rules to the registration bill list. Before any operation on
 * selected rows it calls isHasRight, and when every row passes it sets "skipCheckDataPermission"
 * on the operation. For hyperlink clicks it replaces the default open: it checks the functional
 * query permission, then isHasRight with a null operation key, and only then opens the bill in a
 * new tab. isHasRight loads the rows, runs an org check only when the operation key is null, and
 * fetches the data rule. It widens that rule with appremmethod conditions when it targets
 * "authorityentry.authorg", then requires every requested id to appear in the filtered query.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * 任免登记列表数据权限插件
 */
public final class AppremRegPermListPlugin extends HRCoreBaseBillList implements AppRemRegConstants {
    private static final Log LOG = LogFactory.getLog(AppremRegPermListPlugin.class);


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        // Assumes the primary keys are Long; a key of another type would throw ClassCastException
        // here.
        List<Long> idList = listSelectedData.stream().map(baseSelectedRow -> (Long) baseSelectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        // With no selected rows the option is left untouched.
        if (CollectionUtils.isEmpty(idList)) {
            return;
        }
        String permissionItemId = formOperate.getPermissionItemId();
        // Passing a real operation key means isHasRight skips the org check, which only runs when
        // the key is null.
        boolean hasRight = isHasRight(idList, permissionItemId, formOperate.getOperateKey());
        // When the rule fails the option is simply not set; the operation itself is not cancelled
        // here.
        if (hasRight) {
            LOG.info("AppremRegPermListPlugin soecadm_appremreg skipCheckDataPermission");
            formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
    }

    /**
     * 是否所有数据状态都是待生效
     */
    private boolean checkWaitStatus(DynamicObject[] appRemRegs) {
        // A null or empty array returns false, so no extra condition is added in isHasRight.
        if (HRArrayUtils.isEmpty(appRemRegs)) {
            return false;
        }
        // Collects every row whose appremstatus is not "A". For example, statuses A, A give an
        // empty list and true, while A, B give false.
        List<DynamicObject> notWaitDyns = Arrays.stream(appRemRegs)
                .filter(dynamicObject -> !"A".equals((dynamicObject.getString("appremstatus")))).collect(Collectors.toList());
        return CollectionUtils.isEmpty(notWaitDyns);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        // Clicks on "batchappremno" keep the default hyperlink handling.
        if (HRStringUtils.equals(fieldName, "batchappremno")) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("soecadm_appremreg");
        // If the entity metadata declares a "cannothyperlink" field, the default handling is also
        // kept.
        if (entityType.getAllFields().containsKey("cannothyperlink")) {
            return;
        }

        // From here the default open is cancelled, and this method either opens the bill itself or
        // shows an error.
        args.setCancel(true);
        //校验登记单查询权限
        IListView listview = (IListView) this.getView();
        // Unboxes the focused row key to a primitive long.
        long billId = (long) listview.getFocusRowPkId();
        // This is a functional permission check for the current user, using the app id derived
        // from the show parameter with "soecadm" as the fallback argument.
        boolean queryPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                PageUtils.getCheckRightAppId(getView().getFormShowParameter(), "soecadm"),
                "soecadm_appremreg", "47150e89000000ac");

        if (!queryPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“任免登记单”的“查询”权限，请联系管理员。", "AppremRegPermListPlugin_1", "sihc-soecadm-formplugin", new Object[]{}));
            return;
        }
        //有查询数据权限时打开登记单
        boolean hasRight = isHasRight(Collections.singletonList(billId), "47150e89000000ac", null);
        if (hasRight){
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id combines this list's page id, the form id and the bill id, so each bill
            // gets its own id.
            showParameter.setPageId(this.getView().getPageId() + "soecadm_appremreg" + billId);
            showParameter.setPkId(billId);
            showParameter.setFormId("soecadm_appremreg");
            showParameter.setStatus(OperationStatus.EDIT);
            // Marked as already permitted because both the functional and the data checks passed
            // above.
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        } else {
            String displayName = entityType.getDisplayName().getLocaleValue();
            this.getView().showErrorNotification(ResManager.loadKDString("不能查看。您没有【%s】【查询】的数据规则权限，请联系管理员。", "MotionPreListPlugin_2", "sihc-soecadm-formplugin", new Object[]{displayName}));
        }
    }

    private boolean isHasRight(List<Long> idList, String permissionItemId, String operateKey) {
        // Assumes the view was opened with a ListShowParameter; the bill form id picks the entity
        // to load.
        String billFormId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        QFilter idFilter = new QFilter("id", "in", idList);
        // Loads only the fields needed: org for the org check and appremstatus for
        // checkWaitStatus.
        DynamicObject[] dynamicObjects = serviceHelper.load("id,org,appremstatus", idFilter.toArray());
        if (null == operateKey) {
            boolean hasBURight = AuthorityExternalService.checkOrgPermission(dynamicObjects);
            LOG.info("AppremRegPermListPlugin isHasRight hasBURight:{}", hasBURight);
            if (!hasBURight) {
                return false;
            }
        }
        LOG.info("AppremRegPermListPlugin beforeDoOperation permissionItemId:{}, getOperateKey:{}", permissionItemId, operateKey);
        // A null rule means no data rule applies, and the method falls through to return true.
        QFilter dataRule = AuthorityExternalService.getDataRule("soecadm_appremreg", permissionItemId, null, null, null);
        LOG.info("AppremRegPermListPlugin soecadm_appremreg getDataRule filter:{}", LoggerStrUtil.qFilterToString(dataRule));
        if (dataRule != null) {
            String property = dataRule.getProperty();
            // When the rule restricts only on authorg, OR-ing appremmethod = "0" lets rows with
            // that method pass regardless of their authority org.
            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                dataRule.or(new QFilter("appremmethod", "=", "0"));
                if (HRStringUtils.equals("delete", operateKey)) {
                    // For delete, also OR-ing appremmethod != "0" admits any non-null
                    // appremmethod, so the authorg condition no longer narrows the rows.
                    dataRule.or(new QFilter("appremmethod", "!=", "0"));
                }
                //对于所有的数据都是在待生效状态的，也加上查询参数条件
                if (checkWaitStatus(dynamicObjects)) {
                    dataRule.or(new QFilter("appremmethod", "!=", "0"));
                }
                LOG.info("AppremRegPermListPlugin soecadm_appremreg filter:{}", LoggerStrUtil.qFilterToString(dataRule));
            } else {
                //兼容参与和分组参与
                List<QFilter.QFilterNest> nests = dataRule.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                            filter.or(new QFilter("appremmethod", "=", "0"));
                            if (HRStringUtils.equals("delete", operateKey)) {
                                dataRule.or(new QFilter("appremmethod", "!=", "0"));
                            }
                            //对于所有的数据都是在待生效状态的，也加上查询参数条件
                            if (checkWaitStatus(dynamicObjects)) {
                                dataRule.or(new QFilter("appremmethod", "!=", "0"));
                            }
                        }
                    }
                }
            }
            LOG.info("AppremRegPermListPlugin soecadm_appremreg nests filter:{}", LoggerStrUtil.qFilterToString(dataRule));
            // Re-queries only the requested candidates implicitly, because the widened rule is the
            // sole filter; the ids are compared below.
            DynamicObject[] objects = serviceHelper.load("id", new QFilter[]{dataRule});
            List<Long> appRemRegIds = Arrays.stream(objects).map(object -> (Long) object.getLong("id")).collect(Collectors.toList());
            boolean hasRight = true;
            // Every requested id must appear in the filtered result. For example, requested [1, 2]
            // with result [1] gives false.
            for (Long appRemRegId : idList) {
                if (!appRemRegIds.contains(appRemRegId)) {
                    hasRight = false;
                    break;
                }
            }
            return hasRight;
        }
        // With no data rule, access is granted once any required org check has passed.
        return true;
    }
}
