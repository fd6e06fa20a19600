/*
 * Runs a popup input form for one or more soecadm_appremcoll records, whose ids arrive in the "id"
 * custom parameter. When new data is created, it loads those records, locks the name and position
 * fields, hides the t_flex group unless some record has the REMOVE type, and copies the record
 * values into the form. After data binding, it shows saved attachments, but only when exactly one
 * id was passed. When a form operation succeeds, the form values are written back onto freshly
 * loaded records and the same operation key is run on them. The result then goes to the parent
 * view; on success the attachments are uploaded and the view closes, otherwise the attachment
 * panel is rebound.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 信息收集单-弹窗录入界面
 */
public final class InputAppRemCollFZMPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, UploadListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // These two fields are filled from the loaded records below, so they are shown here but
        // cannot be edited.
        getView().setEnable(Boolean.FALSE, "name", "rpositionname");

        DynamicObject[] appRemCollDOArr = this.getAppRemCollDOArr();
        if (appRemCollDOArr == null) {
            return;
        }

        // If the array is empty, anyMatch yields false, so t_flex is hidden and the loop below
        // sets nothing.
        boolean isRemoveExists = Arrays.stream(appRemCollDOArr)
                .anyMatch(appRemCollDO -> AppRemTypeEnum.REMOVE.getNumber().equals(appRemCollDO.getString("type")));
        if (!isRemoveExists) {
            // 不存在免职类型时，隐藏该分组
            getView().setVisible(Boolean.FALSE, "t_flex");
        }

        // Every pass overwrites the same fields, so with several records the form ends up showing
        // the last record's values.
        for (DynamicObject appRemCollDO : appRemCollDOArr) {

            this.getModel().setValue("name", appRemCollDO.getString("fullname"));
            this.getModel().setValue("rpositionname", appRemCollDO.getString("rpositionname"));
            this.getModel().setValue("effectdate", appRemCollDO.get("effectdate"));
            this.getModel().setValue("dispbatchnumber", appRemCollDO.get("dispbatchnumber"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setAttachmentHandle();
    }

    /**
     * 将已保存的附件绑定到附件面板
     */
    private void setAttachmentHandle(){
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        // Saved attachments are fetched only for a single record; with several ids, the panel
        // keeps only the entries it already holds.
        if (ids.size() == 1) {
            // 获取附件
            Long id = (Long) ids.get(0);
            List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments("soecadm_appremcoll", id, "attachmentpanel", true);
            // On a rebind the panel already holds the saved ones; each is added once.
            attachmentDatas.removeIf(stored -> attachmentDataList.stream().anyMatch(data -> Objects.equals(data.get("uid"), stored.get("uid"))));
            attachmentDataList.addAll(attachmentDatas);
        }
        attachmentPanel.bindData(attachmentDataList);
    }


    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");

        if (ids.size() == 1) {
            Long id = (Long) ids.get(0);
            Object[] urls = evt.getUrls();
            // Only the first removed entry is examined, and stored attachment data is removed only
            // when that entry carries a uid.
            if (((LinkedHashMap) urls[0]).containsKey("uid")) {
                Object uid = ((LinkedHashMap) urls[0]).get("uid");
                AttachmentServiceHelper.remove("soecadm_appremcoll", id, uid);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // 操作
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        // 操作结果
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // A failed or missing result leaves the form open and nothing is written back.
        if (operationResult != null && operationResult.isSuccess()) {
            executeOperate(operate);
            return;
        }
    }

    private void executeOperate(AbstractOperate operate) {
        // 请求操作
        DynamicObject[] appRemCollDOArr = getAppRemCollDOArr();
        // The records are reloaded from the repository rather than taken from this form's model,
        // so edits reach storage only through these set calls; every record receives the same date
        // and batch number, and the shown name and position go back only to a single record.
        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            if (appRemCollDOArr.length == 1) {
                appRemCollDO.set("fullname", this.getModel().getValue("name"));
                appRemCollDO.set("rpositionname", this.getModel().getValue("rpositionname"));
            }
            appRemCollDO.set("effectdate", this.getModel().getValue("effectdate"));
            appRemCollDO.set("dispbatchnumber", this.getModel().getValue("dispbatchnumber"));
        }
        String operateKey = operate.getOperateKey();
        OperateOption option = OperateOption.create();
        // Re-runs the operation key that just succeeded on the form, this time against the
        // soecadm_appremcoll entity with the updated records.
        OperationResult operationResult = OperationServiceHelper.executeOperate(operateKey,
            "soecadm_appremcoll", appRemCollDOArr, option);

        // The parent receives the result, the localized operation name and the key whether or not
        // the operation succeeded.
        this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName",
            operate.getOperateName().getLocaleValue(), "operateKey", operateKey));
        this.getView().showOperationResult(operationResult);

        // Attachments are uploaded only after success; on failure they stay as panel data and the
        // panel is rebound from the current entries plus any saved ones.
        if (operationResult.isSuccess()) {
            // 提交附件到后台
            uploadAttachments();

            getView().close();
        } else {
            // 重新绑定附件
            setAttachmentHandle();
        }
    }

    private DynamicObject[] getAppRemCollDOArr() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        // A missing or empty id list gives an empty array, so loops in the callers run zero times.
        if (CollectionUtils.isEmpty(ids)) {
            return new DynamicObject[0];
        }
        return AppRemCollRepository.getInstance().loadDynamicObjectArray(ids.toArray());
    }

    private void uploadAttachments() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        if (ids.isEmpty()) {
            return;
        }
        // All attachments are stored against the first id, even when several records were passed.
        Long id = (Long) ids.get(0);
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        // Saved attachments are already stored with the record; only the others are uploads.
        List<Object> storedUids = AttachmentServiceHelper.getAttachments("soecadm_appremcoll", id, "attachmentpanel").stream()
                .map(stored -> stored.get("uid")).collect(Collectors.toList());
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData().stream()
                .filter(attachmentDatum -> !storedUids.contains(attachmentDatum.get("uid"))).collect(Collectors.toList());
        for (Map<String, Object> attachmentDatum : attachmentData) {
            // Each temporary url is moved into the file service and replaced with the stored path,
            // so the upload call below receives permanent paths.
            String filePath = AttachmentServiceHelper.saveTempToFileService(attachmentDatum.get("url").toString(), "soecadm", "soecadm_appremcoll", id, attachmentDatum.get("name").toString());
            attachmentDatum.put("url", filePath);
        }
        AttachmentServiceHelper.upload("soecadm_appremcoll", id, "attachmentpanel", attachmentData);
    }

}
