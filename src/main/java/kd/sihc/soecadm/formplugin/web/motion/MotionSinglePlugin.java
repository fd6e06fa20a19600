/*
 * Popup for entering the conclusion of one motion. The list opens it only when exactly one row is
 * selected and that row is pending, so element 0 of pendingMotionBills is that bill. The popup
 * copies the bill's fields into its model and shows the motion's existing attachments if the user
 * may query them. After its own save or complete succeeds, it passes the model and attachment data
 * to the parent list, which runs single_save or single_complete on the motion. Each handler
 * deserializes the custom parameter again instead of keeping shared state. Removing an attachment
 * deletes it from the motion record at once.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;

public final class MotionSinglePlugin extends AbstractFormPlugin implements UploadListener,
    BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        AttachmentPanel attachmentPanel = this.getControl("meetingattachmentpanel");
        AttachmentPanel recomAttachmentPanel = this.getControl("recommendattachmentpanel");
        // Both panels share this plugin as their listener, so a removal in either one reaches
        // afterRemove.
        attachmentPanel.addUploadListener(this);
        recomAttachmentPanel.addUploadListener(this);
        BasedataEdit participant = getView().getControl("participant");
        participant.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("participant".equals(propertyName)) {
            ActivityFormCommonService activityFormCommonService = new ActivityFormCommonService();
            // The participant picker gets the same employee filter as the motion bill form.
            activityFormCommonService.employeeFilter(beforeF7SelectEvent);
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String pendingMotionBillStr = (String)this.getView().getFormShowParameter().getCustomParam("pendingMotionBills");
        // get(0) needs at least one element; an empty list would throw here.
        List<DynamicObject> pendingMotionBills = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(pendingMotionBillStr);
        // motion keeps the source bill's id, which afterDoOperation later uses to select that row
        // in the parent list.
        getModel().setValue("motion", pendingMotionBills.get(0).getLong("id"));
        getModel().setValue("meetingtheme", pendingMotionBills.get(0).getString("meetingtheme"));
        getModel().setValue("meetingdate", pendingMotionBills.get(0).getDate("meetingdate"));
        getModel().setValue("participant", pendingMotionBills.get(0).getDynamicObjectCollection("participant"));
        getModel().setValue("agreedate", pendingMotionBills.get(0).getDate("agreedate"));
        getModel().setValue("motionconclusion", pendingMotionBills.get(0).getString("motionconclusion"));
        getModel().setValue("motionopinion", pendingMotionBills.get(0).getString("motionopinion"));
        getModel().setValue("recommedsrc", pendingMotionBills.get(0).getDynamicObject("recommedsrc"));
        getModel().setValue("reference", pendingMotionBills.get(0).getString("reference"));
        getModel().setValue("recommendreason", pendingMotionBills.get(0).getString("recommendreason"));

    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 绑定附件
        String formId = this.getModel().getDataEntityType().getName();
        // Permission is checked against this form's entity and the app id used for rights checks;
        // without it both panels stay empty.
        boolean permission =
                new ActivityFormCommonService().isHasAttatchQueryPerm(formId, getView().getFormShowParameter().getCheckRightAppId());
        if (!permission) {
            return;
        }
        String pendingMotionBillStr = (String)this.getView().getFormShowParameter().getCustomParam("pendingMotionBills");
        List<DynamicObject> pendingMotionBills = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(pendingMotionBillStr);
        // Attachments are read from the soecadm_motion record, not from this popup's entity, so
        // the panels show the motion's own files.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecadm_motion",
            pendingMotionBills.get(0).getLong("id"), "meetingattachmentpanel", false);
        List<Map<String, Object>> recommendAttachments =
            AttachmentServiceHelper.getAttachments("soecadm_motion",
            pendingMotionBills.get(0).getLong("id"), "recommendattachmentpanel", false);
        AttachmentPanel meetAttachmentPanel = this.getControl("meetingattachmentpanel");
        AttachmentPanel recomAttachmentPanel = this.getControl("recommendattachmentpanel");
        meetAttachmentPanel.bindData(attachments);
        recomAttachmentPanel.bindData(recommendAttachments);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // On failure nothing goes to the parent and its selection is left as it was.
        if (operationResult.isSuccess()) {
            OperateOption operateOption = OperateOption.create();
            // The whole model is serialized into singleDataEntity, so the parent operation
            // receives the values entered here.
            operateOption.setVariableValue("singleDataEntity",
                SerializationUtils.serializeToBase64(this.getModel().getDataEntity()));

            AttachmentPanel meetingAttachmentPanel = this.getControl("meetingattachmentpanel");
            // getAttachmentData returns what the panel holds now, including files uploaded in this
            // popup.
            operateOption.setVariableValue("meetingattachmentpanel",
                SerializationUtils.serializeToBase64(meetingAttachmentPanel.getAttachmentData()));

            AttachmentPanel recommendAttachmentPanel = this.getControl("recommendattachmentpanel");
            operateOption.setVariableValue("recommendattachmentpanel",
                SerializationUtils.serializeToBase64(recommendAttachmentPanel.getAttachmentData()));
            ListView parentView = (ListView)getView().getParentView();
            // The parent's selection is replaced by this motion alone, so the forwarded operation
            // acts on one row. The cast requires that the parent view is a list view.
            parentView.getSelectedRows().clear();
            parentView.getSelectedRows().add(new ListSelectedRow(this.getModel().getValue("motion")));
            // Only these two keys forward an operation; any other successful operation still
            // resets the parent's selection but invokes nothing.
            if ("donothing_save".equals(operateKey)) {
                this.getView().getParentView().invokeOperation("single_save", operateOption);
            } else if ("donothing_complete".equals(operateKey)) {
                this.getView().getParentView().invokeOperation("single_complete", operateOption);
            }
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        String pendingMotionBillStr = (String)getView().getFormShowParameter().getCustomParam("pendingMotionBills");
        List<DynamicObject> pendingMotionBills = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(pendingMotionBillStr);
        Long id = pendingMotionBills.get(0).getLong("id");
        Object[] urls = evt.getUrls();
        // Only the first URL entry is checked. If it has no uid, nothing is removed from the
        // motion record; otherwise the removal targets soecadm_motion by the pending bill's id,
        // whichever panel raised it.
        if (((LinkedHashMap)urls[0]).containsKey("uid")) {
            Object uid = ((LinkedHashMap)urls[0]).get("uid");
            AttachmentServiceHelper.remove("soecadm_motion", id, uid);
        }
    }
}
