/*
 * Runs a batch dialog over intconvo bills opened from a list. Rows are first filled from the
 * serialized pendingIntConvoBills, can be added through an F7 of eligible bills, and can be
 * deleted as long as one row stays. After a successful donothing_save or donothing_complete, the
 * parent list's selection is replaced by the grid bills plus notPendingIntConvoBills. The
 * serialized form and its attachment data are then passed in an option to the parent's batch_save
 * or batch_complete. A click in the operation column opens the attachment form of that row's bill,
 * and every operation first runs the attachment upload check.
 */
package kd.sihc.soecadm.formplugin.web.intconvo;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.domain.intconvo.service.IntConvoDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

public final class IntConvoBatchPlugin extends ConvoPersonComPlugin implements CellClickListener, AttachmentCheck {
    //谈话库业务接口
    private static final IntConvoDomainService intConvoDomainService =
        ServiceFactory.getService(IntConvoDomainService.class);
    //权限控制服务
    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService =
        ServiceFactory.getService(HrcsBizDataPermissionService.class);
    /**
     * Routes toolbar clicks on intconvotoolbar to itemClick and cell clicks on entryentity to
     * cellClick.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Toolbar intConvoToolbar = this.getView().getControl("intconvotoolbar");
        intConvoToolbar.addItemClickListener(this);
        // 给分录加行点击监听
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void beforeBindData(final EventObject evt) {
        super.beforeBindData(evt);
        // The parent passes the pending bills as a Base64-serialized list of DynamicObject.
        String pendingIntConvoBillStr =
            (String)this.getView().getFormShowParameter().getCustomParam("pendingIntConvoBills");
        //反序列化，转成动态对象集合
        List<DynamicObject> pendingIntConvoBills =
            (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(pendingIntConvoBillStr);
        // One new entry row is made per pending bill, in the order given, holding its id, fullname
        // and fullnumber.
        for (final DynamicObject pendingIntConvoBill : pendingIntConvoBills) {
            // 新增一行数据
            final int newEntryRow = getModel().createNewEntryRow("entryentity");
            // 谈话id，名称，编号
            entryAssignment(pendingIntConvoBill, newEntryRow);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Without an operation result nothing further happens; a failed result is ignored as well.
        if (opResult == null){
            return;
        }
        if (opResult.isSuccess()) {
            // The whole form data entity is serialized into batchDataEntity so the parent
            // operation can read the grid.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("batchDataEntity", SerializationUtils.serializeToBase64(
                getModel().getDataEntity()));
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            List<Long> entryIntConvoBillIds =
                entryEntity.stream().map(entry -> entry.getLong("intconvo")).collect(Collectors.toList());
            String notPendingIntConvoBillStr =
                (String)this.getView().getFormShowParameter().getCustomParam("notPendingIntConvoBills");
            List<DynamicObject> notPendingIntConvoBills =
                (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(notPendingIntConvoBillStr);
            List<Long> notPendingIntConvoBillIds =
                notPendingIntConvoBills.stream().map(intConvo -> intConvo.getLong("id")).collect(Collectors.toList());
            // 由于批量保存、提交需要走非主列表的操作，于是将当前分录中的谈话、记录信息传入
            ListView parentView = (ListView)getView().getParentView();

            // The selection is cleared first so the parent operation sees only the grid bills plus
            // the not-pending ones, not what the user had selected there.
            parentView.getSelectedRows().clear();

            // Grid bills are added before not-pending bills, with no check for duplicates.
            for (Long entryIntConvoBillId : entryIntConvoBillIds) {
                parentView.getSelectedRows().add(new ListSelectedRow(entryIntConvoBillId));
            }
            for (Long notPendingIntConvoBillId : notPendingIntConvoBillIds) {
                parentView.getSelectedRows().add(new ListSelectedRow(notPendingIntConvoBillId));
            }
            AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            // The attachment panel data travels as JSON under pop_attachment_data.
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));

            // For any other operation key the selection has already been rewritten, but no parent
            // operation is invoked.
            if ("donothing_save".equals(operateKey)) {
                // 由于子类页面是挂在主视图上的，所以invoke子页面的save，它会代表子页面调它父类的方法
                this.getView().getParentView().invokeOperation("batch_save", operateOption);
            } else if ("donothing_complete".equals(operateKey)) {
                this.getView().getParentView().invokeOperation("batch_complete", operateOption);
            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_add".equals(itemKey)) {
            // 获取分录
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // 获取已经选中的数据（排除重复）
            List<Long> entryIntConvoIds =
                entryEntity.stream().map(entry -> entry.getLong("intconvo")).collect(Collectors.toList());
            // 新增不可选择已经选中的谈话
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // Bills already in the grid are excluded so the same bill cannot be added twice.
            QFilter filter = new QFilter("id", "not in", entryIntConvoIds);
            // 按活动状态过滤
            filter.and(new QFilter("activitystatus", "=", "0"));
            // 按当前用户授权管理组织进行数据控制
            QFilter authOrgFilter =
                    hrcsBizDataPermissionService.getUserAdminOrgF7Filter("soecadm_intconvo", "authorg",
                            "authentry.authorg", this.getView().getFormShowParameter().getCheckRightAppId());
            // When an admin-org filter exists it is widened with OR, so bills whose
            // perpositionentity.adminorg is 0 also pass.
            if (authOrgFilter != null) {
                authOrgFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
            }
            filter.and(authOrgFilter);
            //按用户所在组织过滤
            QFilter orgFilter =
                    hrcsBizDataPermissionService.getUserOrgFilter("org");
            filter.and(orgFilter);
            ListShowParameter showListForm =
                ShowFormHelper.createShowListForm("soecadm_intconvof7", true, 0, true);
            listFilterParameter.setFilter(filter);
            // The action id "btn_add" is what closedCallBack matches to append the chosen bills.
            showListForm.setCloseCallBack(new CloseCallBack(this, "btn_add"));
            showListForm.setListFilterParameter(listFilterParameter);
            // 设置新增个数剩余置
            String notPendingIntConvoBillStr =
                (String)this.getView().getFormShowParameter().getCustomParam("notPendingIntConvoBills");
            List<DynamicObject> notPendingIntConvoBills =
                (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(notPendingIntConvoBillStr);
            // Remaining capacity against a total of 200: with 30 not-pending bills and 5 grid rows
            // the picker gets 165.
            showListForm.setCustomParam("residue",
                200 - notPendingIntConvoBills.size() - entryEntity.size());
            this.getView().showForm(showListForm);
        } else if ("btn_del".equals(itemKey)) {
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Deleting every row is refused. For example, with 3 rows and all 3 selected a tip is
            // shown, while 2 selected are deleted.
            if (getModel().getEntryEntity("entryentity").size() == selectRows.length) {
                getView().showTipNotification(
                    ResManager.loadKDString("请至少保留一行数据。", "MotionBatchPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
            } else {
                getModel().deleteEntryRows("entryentity", selectRows);
            }
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        ListSelectedRowCollection returnData =
            (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // A null return, meaning the picker closed without a choice, leaves the grid unchanged.
        if ("btn_add".equals(actionId)) {
            if (returnData == null) {
                return;
            }
            // The primary keys are cast to Long before the full bills are loaded.
            List<Long> returnIntConvoBillIds =
                returnData.stream().map(data -> (Long)data.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] returnIntConvoBills =
                intConvoDomainService.getIntConvoBillsByIds(returnIntConvoBillIds);
            // Loaded bills are appended after the existing rows, in the order the service returns
            // them.
            for (final DynamicObject returnIntConvoBill : returnIntConvoBills) {
                // 新增一行数据
                final int newEntryRow = getModel().createNewEntryRow("entryentity");
                entryAssignment(returnIntConvoBill, newEntryRow);
            }
        }
    }

    /**
     * 谈话id，名称，编号
     */
    private void entryAssignment(final DynamicObject returnIntConvoBill, final int newEntryRow) {
        // 谈话id
        getModel().setValue("intconvo", returnIntConvoBill.getLong("id"), newEntryRow);
        // 名称
        getModel().setValue("fullname", returnIntConvoBill.getString("fullname"), newEntryRow);
        // 编号
        getModel().setValue("fullnumber", returnIntConvoBill.getString("fullnumber"), newEntryRow);
    }

    @Override
    public void cellClick(final CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Only the operation column reacts; the clicked row index selects that row's data entity.
        if (fieldKey.equals("operationcolumnap")) {
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            DynamicObject dataEntity = entryGrid.getEntryData().getDataEntitys()[cellClickEvent.getRow()];
            // Opens the attachment form for the row's intconvo bill on the attachmentpanel of
            // soecadm_intconvo.
            SoeCadmMaintainAttachUtils.openForm(this.getView(), dataEntity.getLong("intconvo"),
                "soecadm_intconvo", "attachmentpanel");
        }
    }

    /**
     * Double clicks are ignored.
     */
    @Override
    public void cellDoubleClick(final CellClickEvent cellClickEvent) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The attachment upload status check runs before every operation, after the parent's
        // handling.
        super.beforeDoOperation(args);
        //若是单据附件则进行附件单据上传状态检查
        attachmentUploadCheck(this.getView(), args);
    }
}
