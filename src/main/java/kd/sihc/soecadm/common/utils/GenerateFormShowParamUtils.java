/*
 * Builds the open parameters for the platform's bos_operationresult form but does not show it. The
 * form opens modally, and the title, the per-item messages and the all-success flag are handed
 * over as custom parameters that the form reads by these exact keys.
 */
package kd.sihc.soecadm.common.utils;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 生成常用界面的打开参数
 */
public final class GenerateFormShowParamUtils {

    private GenerateFormShowParamUtils() {
    }

    /**
     * 平台的操作结果界面：标题与逐条的提示信息
     *
     * @param title        标题
     * @param messageList  提示信息
     * @param isAllSuccess 是否全部成功
     * @return 打开参数
     */
    public static FormShowParameter generateBosOperationResultFormShowParam(String title, List<String> messageList,
                                                                            boolean isAllSuccess) {
        // Each call returns a new parameter object, which the caller passes to a view's showForm.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", title);
        showParameter.setCustomParam("messageList", messageList);
        showParameter.setCustomParam("isAllSuccess", isAllSuccess);
        return showParameter;
    }
}
