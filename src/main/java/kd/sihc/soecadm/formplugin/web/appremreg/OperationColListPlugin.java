/*
 * Customizes a list of registration rows. It narrows the query so that draft rows (appremstatus A)
 * show only when their modifier is unset, is the current user or is the admin creator, and it
 * widens organization data-permission filters for those drafts and for rows with appremmethod 0.
 * It pins two columns, checks the selection count and licence count before operations, and hides
 * or shows each row's operation-column items. beforePackageData runs once per page before
 * packageData runs for each row, and it fills viewPerm and affairsTypeMap, which packageData
 * reads. After an operation succeeds, the plugin opens a follow-up page for the current row, and
 * closedCallBack refreshes the list once the confirm-transfer page returns.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.lang3.ObjectUtils;

public final class OperationColListPlugin extends AbstractListPlugin implements ListSelectCountCheck {

    /**
     * 服务
     **/
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);
    /**
     * Both services are resolved once when the class loads and are shared by every plugin
     * instance. The query service supplies the affairstype values in beforePackageData.
     */
    private static final AppRemRegQueryService APP_REM_REG_QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);

    /**
     * 异动类型
     **/
    private Map<Long, String> affairsTypeMap = new ConcurrentHashMap<>(16);
    /**
     * 查看权限
     **/
    private boolean viewPerm = false;

    /**
     * The custom filter keeps every row whose status is not A. A row with status A passes only if
     * its modifier is 0, the current user or AppRemRegConstants.CREATOR_ADMIN.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        QFilter statusFilter = new QFilter("appremstatus", "!=", "A");
        QFilter saveStatus = new QFilter("appremstatus", "=", "A");
        QFilter noPersonFilter = new QFilter("modifier", "=", 0L);
        noPersonFilter.or("modifier", "=", RequestContext.get().getCurrUserId());
        noPersonFilter.or("modifier", "=", AppRemRegConstants.CREATOR_ADMIN);
        // The modifier condition is ANDed into saveStatus before saveStatus is ORed into
        // statusFilter, so the modifier rule binds only to status A rows.
        saveStatus.and(noPersonFilter);
        statusFilter.or(saveStatus);
        event.getCustomQFilters().add(statusFilter);
        // A data-permission filter on authorityentry.authorg, whether top-level or nested, is ORed
        // with appremmethod 0 and the visible-draft condition. Those rows then pass even outside
        // the user's authorized organizations.
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        if (!dataPermQFilters.isEmpty()) {
            for (QFilter dataPermQFilter : dataPermQFilters) {
                if (dataPermQFilter == null) {
                    continue;
                }
                String property = dataPermQFilter.getProperty();
                if (HRStringUtils.equals("authorityentry.authorg", property)) {
                    //状态
                    dataPermQFilter.or(new QFilter("appremmethod", "=", "0"));
                    dataPermQFilter.or(saveStatus);
                } else {
                    // Each nested filter on authorityentry.authorg gets the OR conditions in place.
                    List<QFilter.QFilterNest> nests = dataPermQFilter.getNests(true);
                    if(HRCollUtil.isNotEmpty(nests)){
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter nestFilter = nest.getFilter();
                            if(nestFilter != null && HRStringUtils.equals(nestFilter.getProperty(),"authorityentry.authorg")){
                                //状态
                                nestFilter.or(new QFilter("appremmethod", "=", "0"));
                                nestFilter.or(saveStatus);
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * 创建列表列前，固定头像与姓名列
     *
     * @param args 事件参数
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Map.replace changes fixed only where the column map already holds that key, so a column
        // without it stays unpinned.
        super.beforeCreateListColumns(args);
        BillList billList = (BillList) this.getView().getControl("billlistap");
        List<Map<String, Object>> listColumn = billList.getListFieldsControlColumns();
        List<Map<String, Object>> fixListCol = new ArrayList<>(16);
        for (Map<String, Object> map : listColumn) {
            String fieldKey = (String) map.get("listFieldKey");
            if(fieldKey.equals("headsculpture")||fieldKey.equals("appremper.name")){
                map.replace("fixed",true);
            }
            // Every column is copied in its original order, so only the fixed flags change.
            fixListCol.add(map);
        }
        billList.setListFieldsControlColumns(fixListCol);
    }

    /**
     * 列表操作前确认
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Refresh, new, close, export, batch attachment and preview can run with no rows selected.
        // Every other operation goes through listSelectCountCheck first.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (!("refresh".equals(operateKey)
                || "new".equals(operateKey)
                || "close".equals(operateKey)
                || "exportappoint".equals(operateKey)
                || "attbchdl_list".equals(operateKey)
                || "previewappointlist".equals(operateKey))) {
            // 检查是否选择了数据
            listSelectCountCheck(this.getView(), args, this.getSelectedRows());
        }
        if ("attbchdl_list".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // Batch attachment handling is capped at 20 rows. Selecting 21 rows shows the tip and
            // cancels the operation, while selecting 20 rows lets it run.
            if (selectedRows.size() > 20) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("最多可选择%s条数据执行。",
                                "OperationColPlugin_1", "sihc-soecadm-formplugin", 20));
                args.setCancel(true);
            }
        } else if ("new".equals(operateKey)) {
            // Before a new bill opens, the licence count is verified for the soecadm app and this
            // list's bill form. On failure, the prompt form built from the result is shown and the
            // operation is cancelled, so the new bill never opens.
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            IListView listView = (IListView) this.getView();
            CertResDTO<String> certResDTO = ((SIHCCertApplicationServiceImpl) ServiceFactory
                    .getService(SIHCCertApplicationServiceImpl.class)).
                    verifyCertCount(appId, listView.getBillFormId());
            if (!certResDTO.getSuccess()) {
                FormShowParameter showParameter = CertPromptUtil.getCertCountFormShowParameter(certResDTO.getResult());
                this.getView().showForm(showParameter);
                args.setCancel(true);
            }
        }


    }

    /**
     * 数据打包前，加载查看权限与异动类型
     *
     * @param e 事件参数
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        // The view permission is rechecked on every page load for the current user, for the
        // soecadm_appremrec entity and the given permission item. The app is resolved through
        // PageUtils.getCheckRightAppId.
        this.viewPerm = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo(PageUtils.getCheckRightAppId(this.getView().getFormShowParameter(), "soecadm")).getId(),
                "soecadm_appremrec",
                "47150e89000000ac"
        );
        DynamicObjectCollection pageData = e.getPageData();
        if (ObjectUtils.isNotEmpty(pageData)) {
            // The map is replaced rather than cleared for each non-empty page, so values from an
            // earlier page cannot leak into this one. An empty page keeps the previous map.
            this.affairsTypeMap = new ConcurrentHashMap<>(pageData.size());
            List<Long> appRemRegIdList = pageData.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            // One batched query fetches affairstype for every id on the page, instead of one
            // lookup per row. An id missing from the result has no map entry, so packageData reads
            // null for that row.
            DynamicObject[] appRemRegInfos = APP_REM_REG_QUERY_SERVICE.getAppRemRegInfos(appRemRegIdList, "affairstype");
            for (DynamicObject appRemRegDy : appRemRegInfos) {
                this.affairsTypeMap.put(appRemRegDy.getLong("id"), appRemRegDy.getString("affairstype"));
            }
        }

    }

    /**
     * 监听数据行打包事件
     *
     * @param event 事件参数
     */
    @SuppressWarnings("unchecked")
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        // Status values are read from the row itself, while affairsType comes from the map that
        // beforePackageData filled for the same page.
        DynamicObject rowData = event.getRowData();
        String billStatus = rowData.getString("appremstatus");
        String moveStatus = rowData.getString("movestatus");
        String appRemType = rowData.getString("appremtype");
        String validStatus = rowData.getString("validstatus");
        String affairsType = this.affairsTypeMap.get(rowData.getLong("id"));
        if (event.getSource() instanceof ListOperationColumnDesc) {
            // Confirm transfer shows only when movestatus is A, validstatus is neither 1 nor 2,
            // and affairsType is not "0". A null affairsType counts as not "0". View flow is
            // hidden for drafts with status A. Preview needs appremtype other than 2, a status
            // other than A, and viewPerm.
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
            // 确认调动
            operationColItems.stream().filter(operationColItem -> ("confirmtran".equals(operationColItem.getOperationKey())))
                    .forEach(operationColItem -> operationColItem.setVisible(HRStringUtils.equals("A", moveStatus) && !"1".equals(validStatus) && !"2".equals(validStatus) && !"0".equals(affairsType)));
            // 查看流程
            operationColItems.stream().filter(operationColItem -> ("viewflow".equals(operationColItem.getOperationKey())))
                    .forEach(operationColItem -> operationColItem.setVisible(!HRStringUtils.equals(billStatus, "A")));
            //查看预览
            operationColItems.stream().filter(operationColItem -> ("openappremrec".equals(operationColItem.getOperationKey())))
                    .forEach(operationColItem -> operationColItem.setVisible(!"2".equals(appRemType) && !(HRStringUtils.equals(billStatus, "A")) && this.viewPerm));
        }
    }

    /**
     * 操作结束后监听
     *
     * @param eventArgs 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // Record ids in the operation messages are turned into readable text. The rows are queried
        // by id for name, employee, employee number and bill number.
        OperateResultNumberConvertName.processOperateInfoMessage(eventArgs.getOperationResult(),
                ids -> HRBaseServiceHelper.create("soecadm_appremreg").queryOriginalArray(
                        "id,appremper.name fullname,employee.id employee,employee.empnumber fullnumber,billno",
                        new QFilter[]{new QFilter("id", "in", ids)}
                )
        );

        // Every follow-up page uses the list's current selected row, meaning the row whose
        // operation ran, and opens only when the operation result is a success.
        if ("viewflow".equalsIgnoreCase(eventArgs.getOperateKey())) {
            boolean success = eventArgs.getOperationResult().isSuccess();
            if (success) {
                ListSelectedRow currentSelectedRowInfo = ((IListView) this.getView()).getCurrentSelectedRowInfo();
                Long pk =(Long) currentSelectedRowInfo.getPrimaryKeyValue();
                CloseCallBack closeCallBack = new CloseCallBack(this, "flowflag");
                APP_REM_REG_FORM_SERVICE.showFlowConfirm(this.getView(), "billList", pk, closeCallBack);
            }
        } else if ("confirmtran".equalsIgnoreCase(eventArgs.getOperateKey())) {
            if (eventArgs.getOperationResult() != null && eventArgs.getOperationResult().isSuccess()) {
                ListSelectedRow currentSelectedRowInfo = ((IListView) this.getView()).getCurrentSelectedRowInfo();
                Long pk = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
                // The plugin itself is passed along with the row id so that the confirm-transfer
                // page can report back to this list.
                APP_REM_REG_FORM_SERVICE.showConfirmTraPage(this.getView(), pk, this);
            }
        } else if ("openappremrec".equalsIgnoreCase(eventArgs.getOperateKey())) {
            boolean success = eventArgs.getOperationResult().isSuccess();
            if(!success){
                return;
            }
            ListSelectedRow currentSelectedRowInfo = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Long pk =(Long) currentSelectedRowInfo.getPrimaryKeyValue();
            // The preview call receives only the view, so the row id travels as the appremregid
            // custom parameter on this list's own show parameter, which is set just before the
            // call.
            this.getView().getFormShowParameter().setCustomParam("appremregid", pk);
            APP_REM_REG_FORM_SERVICE.showAppRemRecPreView(this.getView());
        }
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent 事件参数
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        // Only a close with the soecadm_confirmtra action id is handled. The list shows success
        // and refreshes only when the confirmtran custom parameter on this list is non-empty. Null
        // or an empty value means nothing happens.
        if ("soecadm_confirmtra".equals(key)) {
            if (ObjectUtils.isNotEmpty(this.getView().getFormShowParameter().getCustomParam("confirmtran"))) {
                this.getView().showSuccessNotification(ResManager.loadKDString("确认调动成功。", "ConfirmTraPlugin_1", "sihc-soecadm-formplugin"));
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
