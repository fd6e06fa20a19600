/*
 * Single-record dialog for one out-audit record, identified by the Long custom parameter
 * "outaudit_id". Before binding, it copies the record's audit fields into the dialog model. It
 * also builds one person row per entry in the record's convopersonentry, each with its
 * position-org relation. After binding, it loads the record's attachments if the user has
 * attachment query permission, and removing an attachment deletes it through the attachment
 * service. When a save or complete operation succeeds, the record becomes the parent list's only
 * selection and the mapped single-record operation is invoked there. The dialog then closes.
 */
package kd.sihc.soecadm.formplugin.web.outaudit;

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
import kd.sihc.soecadm.business.queryservice.outaudit.impl.OutAuditQueryService;
import kd.sihc.soecadm.common.enums.outaudit.OutAuditOperateEnum;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 离任审计单条功能界面插件
 */
public final class OutAuditSinglePlugin extends ConvoPersonComPlugin implements UploadListener {

    private static final OutAuditQueryService outAuditQueryService = new OutAuditQueryService();

    /**
     * Maps the dialog's button keys to the single-record operation keys invoked on the parent
     * list.
     */
    private static final Map<String, String> OPERATE_MAP;
    static {
        Map<String, String> operateMap = new ConcurrentHashMap<>(16);
        operateMap.put(OutAuditOperateEnum.BTN_SAVE.getCode(), OutAuditOperateEnum.SINGLE_SAVE.getCode());
        operateMap.put(OutAuditOperateEnum.BTN_COMPL.getCode(), OutAuditOperateEnum.SINGLE_COMPL.getCode());
        OPERATE_MAP = Collections.unmodifiableMap(operateMap);
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        // This plugin registers as upload listener so that afterRemove receives attachment
        // removals from the panel.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        setValueHandle();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String formId = this.getModel().getDataEntityType().getName();
        // Without attachment query permission, the panel is left unbound and no attachments are
        // loaded.
        boolean permission = new ActivityFormCommonService().isHasAttatchQueryPerm(formId, getView().getFormShowParameter().getCheckRightAppId());
        if (!permission) {
            return;
        }
        Long outAuditId = (Long) getView().getFormShowParameter().getCustomParam("outaudit_id");
        // Attachments are read from the "soecadm_outaudit" record, not from this dialog's entity,
        // using the same panel key.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecadm_outaudit", outAuditId, "attachmentpanelap");
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        attachmentPanel.bindData(attachments);
    }

    /**
     * 删除附件时，调用附件服务删除
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        Long outAuditId = (Long) getView().getFormShowParameter().getCustomParam("outaudit_id");
        Object[] urls = evt.getUrls();
        // Only the first removed URL entry is inspected, and it is deleted only when it carries a
        // "uid" key.
        if (((LinkedHashMap) urls[0]).containsKey("uid")) {
            Object uid = ((LinkedHashMap) urls[0]).get("uid");
            AttachmentServiceHelper.remove("soecadm_outaudit", outAuditId, uid);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A failed operation, or one with no result, leaves the dialog open. In that case the
        // parent is not changed.
        if (null == operationResult || !operationResult.isSuccess()) {
            return;
        }
        operateHandle(args);
    }

    private void operateHandle(AfterDoOperationEventArgs args) {
        // The parent view must be a ListView, so this dialog works only when opened from the list.
        ListView parentView = (ListView) getView().getParentView();
        OperateOption operateOption = OperateOption.create();
        DynamicObject dataEntity = getModel().getDataEntity();
        operateOption.setVariableValue("inpoutaudit", SerializationUtils.serializeToBase64(dataEntity));
        parentView.getSelectedRows().clear();
        // The parent selection is replaced by this one record, so the single-record operation acts
        // only on it.
        parentView.getSelectedRows().add(new ListSelectedRow(dataEntity.getLong("outauditid")));

        // Only save and complete are forwarded. Each carries the serialized data entity and the
        // attachment panel contents as JSON.
        Optional.ofNullable(OPERATE_MAP.get(args.getOperateKey())).ifPresent((operate) -> {
            AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));
            parentView.invokeOperation(operate, operateOption);
        });
        // The dialog closes after any successful operation, whether or not a parent operation was
        // invoked.
        this.getView().close();
    }

    private void setValueHandle() {
        // The record is loaded before any fields are set. Every value below is read from it, so a
        // missing record fails on the first get.
        Long outAuditId = (Long) getView().getFormShowParameter().getCustomParam("outaudit_id");
        //获取离任审计单
        DynamicObject outAudit = outAuditQueryService.getOutAuditById(outAuditId);
        //离任审计
        getModel().setValue("outauditid", outAuditId);
        //实际离任日期
        getModel().setValue("outdate", outAudit.get("outdate"));
        //审计结束日期
        getModel().setValue("auditenddate", outAudit.get("auditenddate"));
        //审计负责人
        getModel().setValue("auditleader", outAudit.get("auditleader"));
        //审计意见
        getModel().setValue("opinion", outAudit.get("opinion"));
        //整改意见
        getModel().setValue("feedback", outAudit.get("feedback"));
        //人员类别
        String perCategory = outAudit.getString("percategory");
        // Person category is copied only when non-empty, so a blank value leaves the model's
        // current value unchanged.
        if (ObjectUtils.isNotEmpty(perCategory)) {
            getModel().setValue("percategory", perCategory);
        }

        //人员和任职记录
        DynamicObject dataEntity = getModel().getDataEntity(true);
        //离任审计中的人员
        DynamicObjectCollection singleCollection = outAudit.getDynamicObjectCollection("convopersonentry");
        // Each entry must have an inconvoperson. Its id is taken as the employee id, in entry
        // order.
        List<Long> empIdList = singleCollection.stream()
                .map(single -> single.getDynamicObject("inconvoperson").getLong("id"))
                .collect(Collectors.toList());
        // A single lookup fetches the position-org relation for every employee. An employee with
        // no mapping gets null in its row.
        Map<Long,Long> empposorgrelMapByEmpId = AppRemHRPIService.getEmpposorgrelMapByEmpId(empIdList);

        DynamicObjectCollection convoPersonEntry = dataEntity.getDynamicObjectCollection("convopersonentry");
        // i tracks the index of the row just added, so each employee is written to its own row.
        // For example, two employees fill rows 0 and 1.
        int i = 0;
        for (Long empId : empIdList) {
            convoPersonEntry.addNew();
            //离职人员
            getModel().setValue("inconvoperson", empId, i);
            //任职记录
            getModel().setValue("empposorgrel", empposorgrelMapByEmpId.get(empId),i);
            i++;
        }
        // Clears the changed flag so the values filled in here are not treated as user edits.
        this.getModel().setDataChanged(false);
    }
}
