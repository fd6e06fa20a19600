/*
 * Batch dialog for several out-audit records, shown as rows of "entryentity". The "outaudit_id"
 * parameter holds a comma-separated list of ids, which fills the rows before binding. Toolbar
 * buttons add rows by opening a filtered multi-select list, or delete the selected rows. The
 * list's close callback feeds the picked ids back into the application service. Clicking the
 * attachment cell opens that row's attachment form. When a save or complete operation succeeds,
 * the dialog copies every row into the parent list's selection and invokes the matching
 * multi-record operation there. It passes along the serialized data entity and the attachment
 * panel data. Then the dialog closes.
 */
package kd.sihc.soecadm.formplugin.web.outaudit;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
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
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.application.service.outaudit.IOutAuditApplicationService;
import kd.sihc.soecadm.business.application.service.outaudit.impl.OutAuditApplicationService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.outaudit.OutAuditOperateEnum;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 离任审计批量功能界面插件
 */
public final class OutAuditMultiPlugin extends ConvoPersonComPlugin implements CellClickListener {

    private static final IOutAuditApplicationService outAuditApplicationService = new OutAuditApplicationService();
    private final static HrcsBizDataPermissionService hrcsBizDataPermissionService = ServiceFactory.getService(HrcsBizDataPermissionService.class);
    /**
     * Maps toolbar item keys to their handlers. It is an instance field because the method
     * references are bound to this plugin instance.
     */
    private final Map<String, Consumer<IFormView>> ITEM_CLICK_MAP = ImmutableMap.of(
            "btn_add", this::addOutAuditHandle,
            "btn_del", this::delOutAuditHandle
    );
    /**
     * 附件控件点击
     */
    private static final String OPERATEATTACHMENT = "operate_attachment";

    /**
     * Translates the dialog's own button keys into the batch operation keys invoked on the parent
     * list. Keys not in this map are not forwarded.
     */
    private static final Map<String, String> OPERATE_MAP;
    static {
        Map<String, String> operateMap = new ConcurrentHashMap<>(16);
        operateMap.put(OutAuditOperateEnum.BTN_SAVE.getCode(), OutAuditOperateEnum.MULTI_SAVE.getCode());
        operateMap.put(OutAuditOperateEnum.BTN_COMPL.getCode(), OutAuditOperateEnum.MULTI_COMPL.getCode());
        OPERATE_MAP = Collections.unmodifiableMap(operateMap);
    }

    /**
     * 删除行
     */
    private void delOutAuditHandle(IFormView view){
        EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if(0 == selectRows.length){
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DelConvoApplicationService_0", "sihc-soecadm-business", new Object[0]));
        }
        //分录中已有的数据
        DynamicObjectCollection existsOutAuditList = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Deleting every row is refused, so the entry always keeps at least one row. For example,
        // selecting 3 rows out of 3 only shows a tip.
        if (selectRows.length == existsOutAuditList.size()) {
            view.showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "DelConvoApplicationService_1", "sihc-soecadm-business", new Object[0]));
            return;
        }
        view.getModel().deleteEntryRows("entryentity", selectRows);
    }

    private void addOutAuditHandle(IFormView view) {
        ListShowParameter f7ShowParameter = ShowFormHelper.createShowListForm("soecadm_outauditf7", true, 2);
        ListFilterParameter filterParameter = new ListFilterParameter();
        // Collects the out-audit ids already present as rows so the picker can exclude them. This
        // prevents the same record being added twice.
        List<Object> outAuditIdList = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream()
                .map(obj -> obj.get("outauditid"))
                .collect(Collectors.toList());
        // Only records with activitystatus "0" that are not already listed can be picked.
        QFilter qFilter = new QFilter("activitystatus", "=", "0")
                .and("id", "not in", outAuditIdList);
        QFilter authOrgFilter = hrcsBizDataPermissionService.getUserAdminOrgF7Filter(
                "soecadm_outaudit", "authorg", "authentry.authorg", getView().getFormShowParameter().getCheckRightAppId());
        // Records whose perpositionentity.adminorg is 0 pass the admin-org permission filter even
        // without a permission match. The combined filter is then ANDed with the status filter and
        // the user's org filter.
        if (authOrgFilter != null) {
            authOrgFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
        }
        qFilter.and(authOrgFilter);
        QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
        qFilter.and(orgFilter);
        filterParameter.getQFilters().add(qFilter);
        // The list is shown through the "soebs_listf7maxselectn" form. The filter and callback set
        // below still apply to it.
        f7ShowParameter.setFormId("soebs_listf7maxselectn");
        f7ShowParameter.setListFilterParameter(filterParameter);
        // The action id "soecadm_outauditf7" is the value closedCallBack checks to recognise this
        // picker's result.
        f7ShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "soecadm_outauditf7"));
        view.showForm(f7ShowParameter);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addItemClickListeners("toolbar_operation");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        setValueHandle();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // These two keys return early so the dispatch map below is not consulted for them. Every
        // other item key is looked up in ITEM_CLICK_MAP.
        if ("add_icper".equals(evt.getItemKey()) || "delete_icper".equals(evt.getItemKey())){
            return;
        }
        ITEM_CLICK_MAP.get(evt.getItemKey()).accept(getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) evt.getReturnData();
        if ("soecadm_outauditf7".equals(evt.getActionId())) {
            if (CollectionUtils.isEmpty(returnDataList)){
                return;
            }
            // Each selected row's primary key is cast to Long. The ids are passed in selection
            // order to fill new entry rows.
            List<Long> outAuditIdList = returnDataList.stream()
                    .map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            outAuditApplicationService.setValueHandle(this.getView(), outAuditIdList);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        // Failed operations, or those with no result, leave the dialog open and trigger nothing on
        // the parent.
        if (null == opResult || !opResult.isSuccess()) {
            return;
        }
        operateHandle(args);
        // The attachment operation keeps the dialog open. Every other successful operation closes
        // it after the parent has been told.
        if (!OPERATEATTACHMENT.equals(args.getOperateKey())) {
            this.getView().close();
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if (fieldKey.equals(OPERATEATTACHMENT)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            // The clicked row index selects the matching data entity in the grid. That row's
            // outauditid determines which record's "attachmentpanel" is opened.
            DynamicObject dataEntity = entryGrid.getEntryData().getDataEntitys()[cellClickEvent.getRow()];
            SoeCadmMaintainAttachUtils.openForm(getView(), dataEntity.getLong("outauditid"), "soecadm_outaudit", "attachmentpanel");
        }
    }
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    private void operateHandle(AfterDoOperationEventArgs args) {
        // The parent view must be a ListView, so this dialog works only when opened from the list.
        ListView parentView = (ListView) getView().getParentView();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("inpoutaudit", SerializationUtils.serializeToBase64(getModel().getDataEntity()));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // The parent selection is cleared and rebuilt from the entry rows, so the batch operation
        // runs on exactly the records shown in the dialog.
        parentView.getSelectedRows().clear();
        entryEntity.forEach(entity -> parentView.getSelectedRows().add(new ListSelectedRow(entity.getLong("outauditid"))));
        // The attachment data is serialized only when the key maps to a batch operation. Otherwise
        // the parent's selection is replaced and nothing is invoked.
        Optional.ofNullable(OPERATE_MAP.get(args.getOperateKey())).ifPresent((operate) -> {
            AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));
            parentView.invokeOperation(operate, operateOption);
        });
    }

    private void setValueHandle() {
        // "outaudit_id" must be a comma-separated string of numbers; for example, "101,102"
        // becomes [101, 102]. A missing parameter throws NullPointerException, and a non-numeric
        // part throws NumberFormatException.
        String outAuditIdStr = (String) this.getView().getFormShowParameter().getCustomParam("outaudit_id");
        List<Long> outAuditIdList = Arrays.stream(outAuditIdStr.split(","))
                .map(Long::valueOf)
                .collect(Collectors.toList());
        outAuditApplicationService.setBatchValueHandle(this.getView(), outAuditIdList);
    }

}
