/*
 * Runs the attachment sub-form opened for one entry row. It shows the attachments passed in as
 * JSON under key_attach, lets the user add or remove files in the attachmentpanelap panel, and on
 * btn_enter returns the list to the opener and closes. Passed-in attachments that the panel does
 * not already hold are added to the panel and also kept as JSON in the page cache under
 * TempAttCache plus the page id. afterRemove keeps that cached list in step with removals, and
 * btn_enter appends the cached list to the panel's data before returning it.
 */
package kd.sihc.soecadm.formplugin.web.apprempre;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class SubAttachmentEdit extends AbstractFormPlugin implements UploadListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
        // Registering this plugin as the upload listener is what makes afterRemove run when a file
        // is removed from the panel.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        args.getFormShowParameter().setCaption(ResManager.loadKDString("附件上传", "SubAttachmentEdit_0", "sihc-soecadm-formplugin", new Object[0]));
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        //查看页面下，附件不可编辑
        if (OperationStatus.VIEW.equals(this.getView().getParentView().getFormShowParameter().getStatus())) {
            getView().setEnable(Boolean.FALSE, "attachmentpanelap");
        }
    }


    @Override
    public void afterBindData(EventObject obj) {
        super.afterBindData(obj);

        //获取分录附件缓存
        String attachmentStr = (String)this.getView().getFormShowParameter().getCustomParam("key_attach");
        // A missing or empty key_attach means no earlier attachments, so nothing is bound or
        // cached.
        if (StringUtils.isNotEmpty(attachmentStr)) {
            List<Map<String, Object>> attachmentDataList = (List<Map<String, Object>>) JSONArray.parseObject(attachmentStr, List.class);
            AttachmentPanel panel = (AttachmentPanel)this.getControl("attachmentpanelap");
            setAttPageCache(attachmentDataList, panel);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("btn_enter".equals(args.getOperateKey())) {
            AttachmentPanel panel = (AttachmentPanel)this.getControl("attachmentpanelap");

            // Example: if the panel reports 1 attachment and the cache holds 2, the opener
            // receives a list of 3 maps.
            List<Map<String, Object>> attachmentDataList = panel.getAttachmentData();
            String attachmentStr = getPageCache().get("TempAttCache" + getView().getPageId());
            if (StringUtils.isNotEmpty(attachmentStr)) {
                attachmentDataList.addAll((List<Map<String, Object>>) JSONArray.parseObject(attachmentStr, List.class));
            }

            // This list arrives as the return data in the opener's closedCallBack for
            // action_attach.
            this.getView().returnDataToParent(attachmentDataList);
            this.getView().close();
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        String attachmentStr = getPageCache().get("TempAttCache" + getView().getPageId());
        // Nothing is done when the cache is empty.
        if (StringUtils.isNotEmpty(attachmentStr)) {
            List<Map<String, Object>> attachmentDataList = (List<Map<String, Object>>) JSONArray.parseObject(attachmentStr, List.class);
            // Only the first removed URL's uid is used; every cached entry with that uid is
            // dropped, and the remaining list is written back.
            Object uid = ((LinkedHashMap<String, String>)evt.getUrls()[0]).get("uid");
            attachmentDataList.removeIf(attach -> attach.get("uid").equals(uid));
            getPageCache().put("TempAttCache" + getView().getPageId(), JSON.toJSONString(attachmentDataList));
        }
    }


    /**
     * Drops passed-in entries whose attPkId the panel already holds, adds and binds the rest, and
     * caches only those added ones. Entries without an attPkId are always kept, because nulls are
     * filtered out of attPkIdList. Example: the panel holds attPkId 1 and the passed list has 1
     * and 2, so only 2 is added and cached. If nothing is left, neither the panel nor the cache
     * changes.
     */
    private void setAttPageCache(List<Map<String, Object>> attachmentDataList, AttachmentPanel panel) {
        List<Map<String, Object>> panelAttachmentDataList = panel.getAttachmentData();
        List<Object> attPkIdList = panelAttachmentDataList.stream().map(attach -> attach.get("attPkId")).filter(Objects::nonNull).collect(Collectors.toList());
        attachmentDataList.removeIf(attach -> attPkIdList.contains(attach.get("attPkId")));
        if (CollectionUtils.isEmpty(attachmentDataList)) {
            return;
        }
        panelAttachmentDataList.addAll(attachmentDataList);
        panel.bindData(panelAttachmentDataList);
        getPageCache().put("TempAttCache" + getView().getPageId(), JSON.toJSONString(attachmentDataList));
    }
}
