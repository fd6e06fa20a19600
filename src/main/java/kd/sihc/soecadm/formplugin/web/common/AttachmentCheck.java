/*
 * Mixin for form plugins that is called from a before-operation handler. It shows a tip and
 * cancels the operation while any file in the attachmentpanelap panel is still uploading.
 */
package kd.sihc.soecadm.formplugin.web.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 附件上传检查：单据附件面板中仍有上传中的附件时，不执行操作
 */
public interface AttachmentCheck {

    /**
     * 附件上传状态检查
     *
     * @param view 单据页面
     * @param args 操作前事件参数，有上传中的附件时取消操作
     */
    default void attachmentUploadCheck(IFormView view, BeforeDoOperationEventArgs args) {
        AttachmentPanel attachmentPanel = view.getControl("attachmentpanelap");
        // Only a status equal to "uploading" blocks the operation; any other status, or no status,
        // lets it proceed.
        boolean uploading = attachmentPanel.getAttachmentData().stream()
            .anyMatch(attachment -> "uploading".equals(attachment.get("status")));
        if (uploading) {
            view.showTipNotification(ResManager.loadKDString("附件正在上传，请上传完成后再操作。", "AttachmentCheck_0",
                "sihc-soecadm-formplugin"));
            args.setCancel(true);
        }
    }
}
