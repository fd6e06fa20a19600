/*
 * Drives the list page for activity bills. Column setup and the SLA column are handed to the
 * DynamicCalcColumn methods. The list filter keeps rows with operatestatus "1". Any
 * data-permission filter on "authentry.authorg" is widened so bills whose position entry has
 * adminorg 0 also pass. Before an operation, the data-permission check is skipped when every
 * selected bill lacks an auth org. A hyperlink click is taken over: the bill opens in a new tab
 * only after the business-unit check, the data-rule check and the query-permission check all pass.
 * It opens in edit or view mode depending on activitystatus.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;

public final class ActivityBillCommonList extends HRCoreBaseBillList implements DynamicCalcColumn, ActivityBillCommConstants {
    private static final Log LOG = LogFactory.getLog(ActivityBillCommonList.class);

    @Override
    public void packageData(PackageDataEvent e) {
        calcSlaColumn(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        fixColumn(args);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // The custom parameter may be absent. The nonNull test keeps a null Boolean from being
        // unboxed, and it treats null as false.
        Boolean isFromTrackPage = (Boolean)getView().getFormShowParameter().getCustomParam("isTrackDetails");
        if (Objects.nonNull(isFromTrackPage) && isFromTrackPage) {
            getView().setVisible(Boolean.FALSE, "tblclose",  "tbl_close", "close");
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // This condition is added to the normal query filters, apart from the data-permission
        // filters handled below.
        event.getQFilters().add(new QFilter("operatestatus", "=",
            "1"));
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        for (QFilter qFilter : dataPermQFilters) {
            // A top-level filter on the auth org gets an OR with adminorg 0. For example,
            // "authentry.authorg in (A,B)" becomes "authentry.authorg in (A,B) OR
            // perpositionentity.adminorg = 0".
            if (qFilter != null && qFilter.getProperty().equals("authentry.authorg")) {
                qFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
            }
            // Nested filters are searched as well, so the auth-org condition is widened even when
            // it sits inside a combined filter.
            if (qFilter != null) {
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                for (QFilter.QFilterNest nest : nests) {
                    if (nest.getFilter() != null && nest.getFilter().getProperty().equals("authentry.authorg")) {
                        nest.getFilter()
                            .or(new QFilter("perpositionentity.adminorg", "=", 0L));
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // The "adjustreturndata" operation is left out of the skip logic below.
        if("adjustreturndata".equals(formOperate.getOperateKey())) {
            return;
        }
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        // Primary keys of the selected rows are cast to Long, so the bill's key must be a long.
        List<Long> idList = listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        QFilter idFilter = new QFilter("id", "in",idList);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        // The flag starts true only when at least one bill was loaded, so an empty selection never
        // skips the permission check.
        boolean allWithoutAuthOrg = dynamicObjects.length > 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection authEntry = dynamicObject.getDynamicObjectCollection("authentry");
            // A bill has an auth org when its authentry has a first row with a non-empty authorg.
            // One such bill ends the loop. For example, bill X with no authentry and bill Y with
            // authorg set leave the flag false.
            if (!(authEntry == null || authEntry.size() == 0 ||HRObjectUtils.isEmpty(authEntry.get(0).get("authorg")))) {
                allWithoutAuthOrg = false;
                break;
            }
        }
        if (allWithoutAuthOrg) {
            // The option value is the string "true", set on this operation only.
            formOperate.getOption().setVariableValue("skipCheckDataPermission",String.valueOf(true));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        IListView listview = (IListView)this.getView();
        // The bill id comes from the list's focused row, not from the clicked cell.
        long billId = (Long)listview.getFocusRowPkId();

        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        // 仅处理列表页面
        String formId = this.getView().getFormShowParameter().getFormId();
        // Only a list shown as "bos_list" gets the custom opening. Any other form keeps the
        // default hyperlink behaviour.
        if (!"bos_list".equals(formId)) {
            return;
        }
        // 该单据不允许跳转
        if("soecadm_demevalper".equals(billFormId)){
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        DynamicObject activityDyn = serviceHelper.loadDynamicObject(new QFilter("id", "=", billId));
        if(HRObjectUtils.isEmpty(activityDyn)){
            return;
        }
        // containsProperty asks whether the bill's type has this property, not what its value is.
        // Bills with it keep the default handling.
        if (activityDyn.containsProperty("cannothyperlink")) {
            return;
        }
        // The default hyperlink action is cancelled, so from here on this method either opens the
        // bill itself or shows an error.
        args.setCancel(true);
        boolean hasRight = this.isHasRight(activityDyn, billId, billFormId);
        if (hasRight) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id joins the list page id, the form id and the bill id, so repeated clicks
            // on the same bill produce the same page id.
            showParameter.setPageId(this.getView().getPageId() + billFormId + billId);
            showParameter.setPkId(billId);
            showParameter.setFormId(billFormId);

            // 校验查询权限
            boolean queryPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), PageUtils.getCheckRightAppId(this.getView().getFormShowParameter(),"soecadm"),
                billFormId,
                "47150e89000000ac");
            // The error message names the bill type by its localized display name.
            if (!queryPerm) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
                String displayName = entityType.getDisplayName().getLocaleValue();
                this.getView().showErrorNotification(ResManager.loadKDString("无%s的“查询”权限，请联系管理员。", "ActivityBillCommonList_0", "sihc-soecadm-formplugin", new Object[]{displayName}));
                return;
            }



            if(HRObjectUtils.isEmpty(activityDyn)){
                return;
            }

            //跳转页面显示状态
            showParameter.setStatus(OperationStatus.EDIT);
            if (HRStringUtils.equals("1", activityDyn.getString("activitystatus"))) {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            // The form is marked as having rights, since the checks above have already passed.
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        } else {
            // This branch is reached when isHasRight is false, which means either the
            // business-unit check or the data-rule load failed.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
            String displayName = entityType.getDisplayName().getLocaleValue();
            this.getView().showErrorNotification(ResManager.loadKDString("不能查看。您没有【%s】【查询】的数据规则权限，请联系管理员。", "MotionPreListPlugin_2", "sihc-soecadm-formplugin", new Object[]{displayName}));
        }

    }

    /**
     * There are two steps, and the first failure returns false. First, AuthorityExternalService
     * checks org permission on the loaded bill. Second, the data rule for this bill form is
     * fetched and widened like the list filter. The bill is then reloaded by id under that rule,
     * and the method returns true only when a row comes back.
     */
    private boolean isHasRight(DynamicObject activityDyn,long billId,String billFormId) {
        //判断业务单元
        boolean hasBURight = AuthorityExternalService.checkOrgPermission(new DynamicObject[]{activityDyn});
        LOG.info("MotionPreService isHasRight hasBURight:{}", hasBURight);
        if(!hasBURight){
            return false;
        }
        // 查询权限过滤
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        //判断数据规则
        QFilter dataRule = AuthorityExternalService.getDataRule(billFormId, "47150e89000000ac",null,null,null);
        LOG.info("ActivityBillCommonList  getDataRule filter:{}", LoggerStrUtil.qFilterToString(dataRule));
        if (dataRule != null) {
            String property = dataRule.getProperty();
            // Unlike setFilter, nested filters are searched only when the top-level property is
            // not the auth org.
            if (HRStringUtils.equals("authentry.authorg", property)) {
                dataRule.or(new QFilter("perpositionentity.adminorg", "=", 0L));
            } else {
                List<QFilter.QFilterNest> nests = dataRule.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(),
                            "authentry.authorg")) {
                            filter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
                        }
                    }
                }
            }
        }
        // Combining the id with the data rule tests this one bill against the rule, not the whole
        // list.
        QFilter idFilter = new QFilter("id", "=", billId);
        DynamicObject[] loadDatas = serviceHelper.load("id", new QFilter[]{dataRule, idFilter});
        return HRArrayUtils.isNotEmpty(loadDatas);
    }

}
