/*
 * Opens the soecadm_discdecisendmsg form as a modal over the given view and hands it the ids of
 * the successfully completed discussion decisions under the discdeciids key.
 */
package kd.sihc.soecadm.formplugin.web.discdeci;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * @description 讨论决定完成后发送消息：打开发送消息页面，带入完成成功的讨论决定
 */
public final class DiscDeciSendMsgCommon {

    /**
     * 讨论决定发送消息页面
     */
    public static final String SEND_MSG_FORM = "soecadm_discdecisendmsg";

    private DiscDeciSendMsgCommon() {
    }

    /**
     * 打开发送消息页面
     *
     * @param view 讨论决定页面
     * @param discDeciIds 完成成功的讨论决定主键，为空时不打开
     */
    public static void openForm(final IFormView view, final List<Object> discDeciIds) {
        if (discDeciIds == null || discDeciIds.isEmpty()) {
            return;
        }
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SEND_MSG_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The receiving form reads the ids by this key, so both sides must use the same name.
        parameter.setCustomParam("discdeciids", discDeciIds);
        view.showForm(parameter);
    }
}
