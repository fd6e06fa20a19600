/*
 * Edits several conversation records at once in the convo_entity entry grid, then forwards save or
 * complete to the parent list. On bind, the ids come from the comma-separated "convo_id"
 * parameter. They are loaded through ConvoApplicationService.setValueHandle, the same call used
 * for records picked in the add F7. Toolbar buttons add rows through a filtered multi-select list,
 * or delete rows while keeping at least one. After a successful operation, the parent list's
 * selection is replaced with the grid's convoid values. The mapped multi operation then runs on
 * the parent, with the serialized form data and attachment data as option variables. The form
 * closes unless the operation was "operate_attachment".
 */
package kd.sihc.soecadm.formplugin.web.convo;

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
import kd.sihc.soecadm.business.application.service.convo.IConvoApplicationService;
import kd.sihc.soecadm.business.application.service.convo.impl.ConvoApplicationService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.convo.ConvoOperateEnum;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc: 任职谈话输入单据多人
 */
public final class InpConvoMultiPlugin extends ConvoPersonComPlugin implements CellClickListener {
    /**
     * Shared application service that fills the grid from a list of conversation ids.
     */
    private static final IConvoApplicationService convoApplicationService = new ConvoApplicationService();
    /**
     * Permission service obtained once from ServiceFactory. It supplies the admin-org and org
     * filters for the add F7.
     */
    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService =
            ServiceFactory.getService(HrcsBizDataPermissionService.class);

    /**
     * 按钮点击事件的映射
     */
    private final Map<String, Consumer<IFormView>> ITEM_CLICK_MAP = ImmutableMap.of(
            "btn_add", this::addConvoHandle,
            "btn_del", this::delConvoHandle);
    /**
     * Maps the button operation codes to the multi-person operation codes run on the parent list.
     * Keys not in the map invoke nothing on the parent.
     */
    private static final Map<String, String> OPERATE_MAP;

    static {
        // The map is built once in static init and then wrapped read-only, so it never changes
        // afterwards.
        Map<String, String> operateMap = new ConcurrentHashMap<>(16);
        operateMap.put(ConvoOperateEnum.BTN_SAVE.getCode(), ConvoOperateEnum.MULTI_SAVE.getCode());
        operateMap.put(ConvoOperateEnum.BTN_COMPL.getCode(), ConvoOperateEnum.MULTI_COMPL.getCode());
        OPERATE_MAP = Collections.unmodifiableMap(operateMap);
    }

    /**
     * 人员删除
     */
    private void delConvoHandle(IFormView view) {
        EntryGrid entryGrid = (EntryGrid) view.getControl("convo_entity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no rows selected, a tip is shown and the grid is left untouched.
        if (0 == selectRows.length) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InpConvoMultiPlugin_0",
                    "sihc-soecadm-business", new Object[0]));
            return;
        }
        DynamicObjectCollection existsConvoList = view.getModel().getDataEntity(true).
                getDynamicObjectCollection("convo_entity");
        // Deleting every row is refused. With 3 rows, selecting all 3 shows the tip; selecting 2
        // deletes them and leaves 1.
        if (selectRows.length == existsConvoList.size()) {
            view.showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "InpConvoMultiPlugin_1",
                    "sihc-soecadm-business", new Object[0]));
            return;
        }
        view.getModel().deleteEntryRows("convo_entity", selectRows);
    }

    /**
     * 增加
     */
    private void addConvoHandle(IFormView view) {
        // Opens the soecadm_convof7 list in multi-select mode.
        ListShowParameter f7ShowParameter = ShowFormHelper.createShowListForm("soecadm_convof7", true, 2);
        ListFilterParameter filterParameter = new ListFilterParameter();
        //已经存在的数据id集合
        List<Object> convoIdList = view.getModel().getDataEntity(true).
                getDynamicObjectCollection("convo_entity").stream().
                map(obj -> obj.get("convoid")).collect(Collectors.toList());
        //只取状态为待开始的数据，排除已经存在的
        QFilter qFilter = new QFilter("activitystatus", "=", "0")
                .and("id", "not in", convoIdList);
        //处理行政组织权限
        String checkRightAppId = getView().getFormShowParameter().getCheckRightAppId();
        // Admin-org permission filter for soecadm_convo, checked against authorg and
        // authentry.authorg under the form's check-right app id.
        QFilter authOrgFilter = hrcsBizDataPermissionService.getUserAdminOrgF7Filter("soecadm_convo",
                "authorg", "authentry.authorg",
                checkRightAppId);
        if (authOrgFilter != null) {
            // A non-null permission filter is widened by OR, so records whose
            // perpositionentity.adminorg is 0 are still listed.
            authOrgFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
        }
        qFilter.and(authOrgFilter);

        //组织过滤
        QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
        // The user's org filter is also ANDed onto the activity-status and exclusion filter.
        qFilter.and(orgFilter);

        filterParameter.getQFilters().add(qFilter);
        // 多人多选，调用授权的多选基础资料F7
        f7ShowParameter.setFormId("soebs_listf7maxselectn");
        f7ShowParameter.setListFilterParameter(filterParameter);
        // The action id "soecadm_convof7" is what closedCallBack matches to accept the selection.
        f7ShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "soecadm_convof7"));
        view.showForm(f7ShowParameter);
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        //注册工具栏按钮监听
        this.addItemClickListeners("toolbar_operation");
        // The cell-click listener lets cellClick open attachments from the operate_attachment
        // column.
        EntryGrid entryGrid = this.getControl("convo_entity");
        //注册分录单元格点击监听
        entryGrid.addCellClickListener(this);
    }

    /**
     * 加载数据之前
     */
    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        //设置数据
        setValueHandle();
    }

    /**
     * 工具栏按钮监听事件
     *
     * @param evt 按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The add_icper and delete_icper keys are not dispatched here. Every other item key is
        // looked up in ITEM_CLICK_MAP and its handler runs with the current view.
        if (!"add_icper".equals(evt.getItemKey()) &&
                !"delete_icper".equals(evt.getItemKey())) {
            //主列表按钮的逻辑
            ITEM_CLICK_MAP.get(evt.getItemKey()).accept(this.getView());
        }
    }

    /**
     * 动态表单关闭回调监听——获取F7选择的数据并设置到界面
     *
     * @param evt 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) evt.getReturnData();
        if ("soecadm_convof7".equals(evt.getActionId())) {
            // A cancelled or empty F7 selection leaves the grid unchanged.
            if (CollectionUtils.isEmpty(returnDataList)) {
                return;
            }
            // Each selected row's primary key is cast to Long before the ids are appended through
            // the application service.
            List<Long> convoIdList = returnDataList.stream().map(selectedRow ->
                    (Long) selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
            convoApplicationService.setValueHandle(this.getView(), convoIdList);
        }
    }

    /**
     * 操作之后的监听——关闭界面
     *
     * @param args AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        // A null result is ignored. A failed result returns early and keeps the form open.
        if (opResult != null) {
            if (!opResult.isSuccess()) {
                return;
            }
            //操作成功后处理
            operateHandle(args);
            //附件操作时不关闭界面
            if (!"operate_attachment".equals(args.getOperateKey())) {
                // Any successful operation other than the attachment one closes the form after the
                // parent operation was triggered.
                getView().close();
            }
        }
    }

    /**
     * 单元格点击事件
     *
     * @param cellClickEvent 点击实体
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Only the operate_attachment column reacts. It opens attachment maintenance for that
        // row's convoid on soecadm_convo.
        if (fieldKey.equals("operate_attachment")) {
            EntryGrid entryGrid = this.getControl("convo_entity");
            // The clicked row index selects the matching entry object from the grid's data array.
            DynamicObject dataEntity = entryGrid.getEntryData().getDataEntitys()[cellClickEvent.getRow()];
            SoeCadmMaintainAttachUtils.openForm(this.getView(), dataEntity.getLong("convoid"),
                    "soecadm_convo", "attachmentpanel");

        }
    }

    /**
     * 单元格双击事件
     *
     * @param cellClickEvent 点击实体
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        //不用处理
    }

    /**
     * Forwards the form's contents to the parent list. The parent view is cast to ListView, so
     * this form must be opened from a list.
     */
    private void operateHandle(AfterDoOperationEventArgs args) {
        ListView parentView = (ListView) this.getView().getParentView();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("inpconvo",
                SerializationUtils.serializeToBase64(this.getModel().getDataEntity()));
        DynamicObjectCollection entryEntity = this.getModel().
                getEntryEntity("convo_entity");
        // The parent selection is cleared and rebuilt from the grid. The parent operation then
        // acts on exactly the convoid values currently in convo_entity, not on the rows originally
        // selected.
        parentView.getSelectedRows().clear();
        entryEntity.forEach(entity -> parentView.getSelectedRows().
                add(new ListSelectedRow(entity.getLong("convoid"))));
        // Only keys found in OPERATE_MAP invoke a parent operation. Other keys still change the
        // parent selection.
        Optional.ofNullable(OPERATE_MAP.get(args.getOperateKey()))
                .ifPresent(operate -> {
                    AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
                    List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                    // The attachment panel's current data is passed to the parent as JSON under
                    // "pop_attachment_data".
                    operateOption.setVariableValue("pop_attachment_data",
                            SerializationUtils.toJsonString(attachmentData));
                    parentView.invokeOperation(operate, operateOption);
                });
    }

    private void setValueHandle() {
        String convoIdStr = (String) this.getView().getFormShowParameter().getCustomParam("convo_id");
        // The parameter is split on commas and each part becomes a Long, so "101,102" gives [101,
        // 102].
        List<Long> convoIdList = Arrays.stream(convoIdStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
        convoApplicationService.setValueHandle(this.getView(), convoIdList);
    }
}
