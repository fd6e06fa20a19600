/*
 * Edits one conversation record and forwards save or complete to the parent list. Before bind, it
 * reads the Long "convo_id" parameter and loads that record. It copies the record's persons, each
 * person's current empposorgrel, and the convodate, convoaddr, convosm, percategory and
 * convoperson values into the model. After bind, users with attachment query permission see the
 * record's saved attachments. Removing an attachment that carries a uid deletes it from the
 * record. A successful operation rewrites the parent list selection to this record, invokes the
 * mapped single operation there, and closes the form.
 */
package kd.sihc.soecadm.formplugin.web.convo;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.queryservice.convo.IConvoQueryService;
import kd.sihc.soecadm.business.queryservice.convo.impl.ConvoQueryService;
import kd.sihc.soecadm.common.enums.convo.ConvoOperateEnum;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @desc: 任职谈话输入单据单人
 */
public final class InpConvoSinglePlugin extends ConvoPersonComPlugin implements UploadListener {
    /**
     * One query service instance, shared by every instance of this plugin.
     */
    private static final IConvoQueryService convoQueryService = new ConvoQueryService();
    /**
     * Maps the button operation codes to the single-person codes run on the parent list. Unmapped
     * keys only update the parent selection before the form closes.
     */
    private static final Map<String, String> OPERATE_MAP;

    static {
        Map<String, String> operateMap = new ConcurrentHashMap<>(16);
        operateMap.put(ConvoOperateEnum.BTN_SAVE.getCode(), ConvoOperateEnum.SINGLE_SAVE.getCode());
        operateMap.put(ConvoOperateEnum.BTN_COMPL.getCode(), ConvoOperateEnum.SINGLE_COMPL.getCode());
        OPERATE_MAP =  Collections.unmodifiableMap(operateMap);
    }

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册附件面板的监听
        AttachmentPanel attachPanel = this.getControl("attachmentpanelap");
        // Registering here is what makes afterRemove fire when a file is removed from the panel.
        attachPanel.addUploadListener(this);
    }

    /**
     * 加载数据之前
     */
    @Override
    public void beforeBindData(EventObject eventObj){
        super.beforeBindData(eventObj);
        //设置数据
        setValueHandle();
    }

    /**
     * 加载完数据后
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        String formId = this.getModel().getDataEntityType().getName();
        //权限检查
        boolean permission = new ActivityFormCommonService().
                isHasAttatchQueryPerm(formId, this.getView().getFormShowParameter().getCheckRightAppId());
        // Without attachment query permission, the panel is left unbound.
        if (!permission)  {
            return;
        }
        // Here "convo_id" is cast to Long, unlike the multi-person form, which expects a
        // comma-separated string.
        Long convoId = (Long) getView().getFormShowParameter().getCustomParam("convo_id");
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecadm_convo",
                convoId, "attachmentpanelap");
        AttachmentPanel attachPanel = this.getControl("attachmentpanelap");
        attachPanel.bindData(attachments);
    }

    /**
     * 操作之后的监听
     *
     * @param args AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        // A failed operation leaves the form open. A successful one closes it inside
        // operateHandle.
        if (operationResult.isSuccess()){
            //操作成功后处理
            operateHandle(args);
        }
    }

    /**
     * 附件删除后同步删除已保存的附件
     *
     * @param evt Upload
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        Long convoId = (Long) getView().getFormShowParameter().getCustomParam("convo_id");
        Object[] urls = evt.getUrls();
        // Only the first removed entry is examined. When it has a "uid", that attachment is
        // removed from the soecadm_convo record for this convo_id.
        if (((LinkedHashMap) urls[0]).containsKey("uid")) {
            Object uid = ((LinkedHashMap) urls[0]).get("uid");
            AttachmentServiceHelper.remove("soecadm_convo", convoId, uid);
        }
    }

    private void operateHandle(AfterDoOperationEventArgs args) {
        ListView parentView = (ListView) this.getView().getParentView();
        OperateOption operateOption = OperateOption.create();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The whole data entity is Base64-serialized under "inpconvo" for the parent operation.
        operateOption.setVariableValue("inpconvo", SerializationUtils.serializeToBase64(dataEntity));
        parentView.getSelectedRows().clear();
        // The parent selection is replaced with this record alone, so the parent operation targets
        // exactly this convoid.
        parentView.getSelectedRows().add(new ListSelectedRow(dataEntity.getLong("convoid")));
        Optional.ofNullable(OPERATE_MAP.get(args.getOperateKey()))
                .ifPresent(operate -> {
                    AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
                    List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                    operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));
                    parentView.invokeOperation(operate, operateOption);
                });
        // The form closes after every successful operation, whether or not a parent operation was
        // mapped.
        this.getView().close();
    }

    private void setValueHandle() {
        Long convoId = (Long) this.getView().getFormShowParameter().getCustomParam("convo_id");
        DynamicObject convo = convoQueryService.getConvoById(convoId);
        // convoid is stored in the model so operateHandle can select the record in the parent
        // list.
        this.getModel().setValue("convoid", convoId);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection singleCollection = convo.getDynamicObjectCollection("convopersonentry");
        // The employee ids are taken from the id of each inconvoperson on the loaded record.
        List<Long> empIdList = singleCollection.stream().map(single -> single.getDynamicObject("inconvoperson").getLong("id")).collect(Collectors.toList());
        //任职人员当前任职信息
        Map<Long, Long> empposorgrelMapByEmpId = AppRemHRPIService.getEmpposorgrelMapByEmpId(empIdList);
        DynamicObjectCollection convoPersonEntry = dataEntity.getDynamicObjectCollection("convopersonentry");
        // i is the index of the row just added. It stays aligned only while the entry starts
        // empty, so two persons fill rows 0 and 1. An employee missing from the map gets a null
        // empposorgrel.
        int i = 0;
        for (Long empId : empIdList) {
            convoPersonEntry.addNew();
            this.getModel().setValue("inconvoperson", empId, i);
            this.getModel().setValue("empposorgrel", empposorgrelMapByEmpId.get(empId), i);
            i++;
        }
        this.getModel().setValue("convodate", convo.getDate("convodate"));
        this.getModel().setValue("convoaddr", convo.getString("convoaddr"));
        this.getModel().setValue("convosm", convo.getString("convosm"));
        String perCategory = convo.getString("percategory");
        // A blank category leaves the form's default percategory in place.
        if (ObjectUtils.isNotEmpty(perCategory)) {
            this.getModel().setValue("percategory", perCategory);
        }
        this.getModel().setValue("convoperson", convo.get("convoperson"));
        // The values filled in here are marked as unchanged, so they are not treated as user
        // edits.
        this.getModel().setDataChanged(false);
    }
}
