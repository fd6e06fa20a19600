/*
 * Drives a batch page for motions opened from a motion list. Pending motions arrive as a
 * Base64-serialized custom parameter and become entry rows. The add button opens a
 * permission-filtered motion picker whose choices are appended as rows, and delete removes
 * selected rows but always leaves at least one. After a successful donothing_save or
 * donothing_complete, the parent list's selection is set to the entry motions and the parent runs
 * batch_save or batch_complete with the serialized page data and meeting attachments. The page's
 * attachments then move to those motions, and the not-pending motions are added back to the
 * selection.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.motion.service.MotionDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;

/**
 * 任免动议批量模式页面
 */
public final class MotionBatchPlugin extends AbstractFormPlugin implements CellClickListener, TipsListener, BeforeF7SelectListener {

    /**
     * Service instances resolved once per class; they back the add-button picker filter and the
     * lookup in its close callback.
     */
    private static final MotionDomainService motionDomainService = ServiceFactory.getService(MotionDomainService.class);
    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService = ServiceFactory.getService(HrcsBizDataPermissionService.class);
    private static final Log LOG = LogFactory.getLog(MotionBatchPlugin.class);

    /**
     * Toolbar clicks and tips both come through motiontoolbar. Cell clicks on the entry grid open
     * per-motion attachments, and the participant field gets an employee filter for its F7.
     */
    @Override
    public void registerListener(final EventObject evt) {
        super.registerListener(evt);
        //按钮事件绑定
        final Toolbar motionButton = this.getView().getControl("motiontoolbar");
        motionButton.addItemClickListener(this);
        //单元格事件绑定
        final EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addCellClickListener(this);

        //提示
        // 注册监听
        final AdvContainer advconAp = this.getView().getControl("advconap");
        advconAp.addTipsListener(this);

        // 注册监听
        final Toolbar toolBar = this.getView().getControl("motiontoolbar");
        toolBar.addTipsListener(this);
        final BasedataEdit participant = this.getView().getControl("participant");
        participant.addBeforeF7SelectListener(this);
    }

    /**
     * Hands participant F7 filtering to the common activity service; other fields are left
     * unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("participant".equals(propertyName)) {
            new ActivityFormCommonService().employeeFilter(beforeF7SelectEvent);
        }
    }

    /**
     * 将传入的待处理动议填充到分录
     */
    @Override
    public void beforeBindData(final EventObject evt) {
        super.beforeBindData(evt);

        // The pendingMotionBills parameter must be present and decode to a list of motion objects.
        // Each one produces a new entry row holding its id, full name and full number.
        final String pendingMotionBillStr = (String) this.getView().getFormShowParameter().getCustomParam("pendingMotionBills");
        final List<DynamicObject> pendingMotionBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(pendingMotionBillStr);
        for (DynamicObject pendingMotionBill : pendingMotionBills) {
            final int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            entryAssignment(pendingMotionBill, newEntryRow);
        }
    }

    /**
     * Everything below runs only after a successful operation, so a failed result leaves the
     * parent list and attachments untouched.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //操作标识
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        //操作结果
        final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult.isSuccess()) {
            OperateOption operateOption = OperateOption.create();
            // The whole batch data entity and the meeting attachment data are serialized into
            // operation variables for the parent operation to read. The attachment data is passed
            // twice, as Base64 and as JSON, under different keys.
            operateOption.setVariableValue("batchDataEntity", SerializationUtils.serializeToBase64(this.getModel().getDataEntity()));
            final AttachmentPanel meetingAttachmentPanel = this.getControl("meetingattachmentpanel");
            operateOption.setVariableValue("meetingattachmentpanel", SerializationUtils.serializeToBase64(meetingAttachmentPanel.getAttachmentData()));
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(meetingAttachmentPanel.getAttachmentData()));
            final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Long> entryMotionBillIds = entryEntity.stream().map(entry -> entry.getLong("motion")).collect(Collectors.toList());
            String notPendingMotionBillStr = (String) this.getView().getFormShowParameter().getCustomParam("notPendingMotionBills");
            List<DynamicObject> notPendingMotionBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(notPendingMotionBillStr);
            List<Long> notPendingMotionBillIds = notPendingMotionBills.stream().map(motion -> motion.getLong("id")).collect(Collectors.toList());

            //同步任免动议列表选中行
            final ListView parentView = (ListView) this.getView().getParentView();
            parentView.getSelectedRows().clear();
            for (Long entryMotionBillId : entryMotionBillIds) {
                parentView.getSelectedRows().add(new ListSelectedRow(entryMotionBillId));
            }
            // Save and complete differ only in which parent operation they trigger. Both then
            // transfer the attachments held under this page id onto every entry motion's
            // recommendattachmentpanel. Any other operation key only changes the selection.
            if ("donothing_save".equals(operateKey)) {
                this.getView().getParentView().invokeOperation("batch_save", operateOption);
                SoeCadmMaintainAttachUtils.transferAttach(this.getView().getPageId(), entryMotionBillIds.stream().collect(Collectors.toSet()), "soecadm_motion", "recommendattachmentpanel");

            } else if ("donothing_complete".equals(operateKey)) {
                this.getView().getParentView().invokeOperation("batch_complete", operateOption);
                SoeCadmMaintainAttachUtils.transferAttach(this.getView().getPageId(), entryMotionBillIds.stream().collect(Collectors.toSet()), "soecadm_motion", "recommendattachmentpanel");
            }
            // Not-pending motions are appended only after the parent operation, so the list ends
            // with both entry motions and not-pending motions selected.
            for (Long notPendingMotionBillId : notPendingMotionBillIds) {
                parentView.getSelectedRows().add(new ListSelectedRow(notPendingMotionBillId));
            }
        }
    }

    /**
     * btn_add opens a multi-select motion picker; btn_del removes the selected entry rows.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        //标识
        final String itemKey = evt.getItemKey();
        if ("btn_add".equals(itemKey)) {
            final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Long> entryMotionIds = entryEntity.stream().map(entry -> entry.getLong("motion")).collect(Collectors.toList());
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            //数据过滤
            QFilter filter = new QFilter("id", "not in", entryMotionIds);
            //只取活动状态为 0 的动议
            filter.and(new QFilter("activitystatus", "=", "0"));
            // 动议的行政组织的管理范围控制
            QFilter authOrgFilter = hrcsBizDataPermissionService.getUserAdminOrgF7Filter("soecadm_motion",
                    "authorg", "authentry.authorg", this.getView().getFormShowParameter().getCheckRightAppId());
            // When an admin-org scope filter exists, it is widened to also accept motions whose
            // perpositionentity.adminorg equals 0. The org authorization filter is then ANDed on
            // top.
            if (authOrgFilter != null)
                authOrgFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
            filter.and(authOrgFilter);
            // 动议的行政组织的行政组织授权控制
            QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
            filter.and(orgFilter);
            // soecadm_motionf7 is shown as a multi-select list. Its close callback carries the
            // btn_add action id so closedCallBack can recognize the returned selection.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("soecadm_motionf7", true, 0, true);
            listFilterParameter.setFilter(filter);
            showListForm.setCloseCallBack(new CloseCallBack(this, "btn_add"));
            showListForm.setListFilterParameter(listFilterParameter);
            String notPendingMotionBillStr = (String) this.getView().getFormShowParameter().getCustomParam("notPendingMotionBills");
            List<DynamicObject> notPendingMotionBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(notPendingMotionBillStr);
            // residue tells the picker how many more motions may be chosen: 200 minus the
            // not-pending motions minus the current entry rows. For example, 3 not-pending and 5
            // rows give 192.
            showListForm.setCustomParam("residue", 200 - notPendingMotionBills.size() - entryEntity.size());
            this.getView().showForm(showListForm);
        } else if ("btn_del".equals(itemKey)) {
            //单表体数据删除
            final EntryGrid entryGrid = this.getControl("entryentity");
            final int[] selectRows = entryGrid.getSelectRows();
            // Deleting every row is refused with a tip. Because this check comes first, an empty
            // entry with no selection also gets the keep-one-row tip rather than the select-data
            // tip.
            if (this.getModel().getEntryEntity("entryentity").size() == selectRows.length) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请至少保留一行数据。", "MotionBatchPlugin_0", "sihc-soecadm-formplugin"));
            } else {
                // With rows present but none selected, the user is asked to select data; otherwise
                // all selected indexes are deleted in one call.
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "MotionPreFormPlugin_4", "sihc-soecadm-formplugin"));
                } else {
                    this.getModel().deleteEntryRows("entryentity", selectRows);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String key = formOperate.getOperateKey();
        if (HRStringUtils.equals(key, "mpbatchfill")) {
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //按钮标识关闭回调
        final String actionId = closedCallBackEvent.getActionId();
        final ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // Only the btn_add callback is handled. A null return means the picker closed without a
        // selection, so nothing is added.
        if ("btn_add".equals(actionId)) {
            if (returnData == null) {
                return;
            }
            // Primary keys from the picker are loaded as full motion bills. Each becomes a new
            // entry row through the same assignment used for the initial pending motions.
            List<Long> returnMotionBillIds = returnData.stream().map((data) -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
            final DynamicObject[] returnMotionBills = motionDomainService.getMotionBillsByIds(returnMotionBillIds);
            for (DynamicObject returnMotionBill : returnMotionBills) {
                final int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                entryAssignment(returnMotionBill, newEntryRow);
            }
        }
    }

    @Override
    public void cellClick(final CellClickEvent cellClickEvent) {
        //单击点击事件
        final String fieldKey = cellClickEvent.getFieldKey();
        // A click on the operateattachment cell opens the attachment form for that row's motion;
        // the clicked row index picks the entry data entity.
        if (fieldKey.equals("operateattachment")) {
            final EntryGrid entryGrid = this.getControl("entryentity");
            final DynamicObject dataEntity = entryGrid.getEntryData().getDataEntitys()[cellClickEvent.getRow()];
            SoeCadmMaintainAttachUtils.openForm(this.getView(), dataEntity.getLong("motion"), "soecadm_motion", "recommendattachmentpanel");
        }
    }

    @Override
    public void cellDoubleClick(final CellClickEvent cellClickEvent) {
        //双击点击事件
    }

    /**
     * Tips from the registered controls need at least one selected entry row. With none, a
     * notification is shown and the tip is cancelled.
     */
    @Override
    public void beforeShowTips(final BeforeShowTipsEvent beforeShowTipsEvent) {
        final EntryGrid entryGrid = this.getView().getControl("entryentity");
        final int[] selectRows = entryGrid.getSelectRows();

        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MotionPreFormPlugin_4", "sihc-soecadm-formplugin"));
            beforeShowTipsEvent.setCancel(true);
        }
        // The op_key parameter handed to the tips names the mpbatchfill operation.
        final Map<String, Object> custom = new HashMap<>(16);
        custom.put("op_key", "mpbatchfill");
        // 自定义参数
        beforeShowTipsEvent.setParamsMap(custom);
    }

    @Override
    public void afterShowTips(final AfterShowTipsEvent afterShowTipsEvent) {
    }

    /**
     * @Description: 给新建的表单行的相应字段赋值
     */
    private void entryAssignment(final DynamicObject returnMotionBill, final int newEntryRow) {
        // Only the motion id, full name and full number are copied into the row. The motion value
        // is what later drives reselection, attachment transfer and picker exclusion.
        this.getModel().setValue("motion", returnMotionBill.getLong("id"), newEntryRow);
        this.getModel().setValue("fullname", returnMotionBill.getString("fullname"), newEntryRow);
        this.getModel().setValue("fullnumber", returnMotionBill.getString("fullnumber"), newEntryRow);
    }
}
