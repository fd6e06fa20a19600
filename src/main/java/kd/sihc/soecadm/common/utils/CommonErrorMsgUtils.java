package kd.sihc.soecadm.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作结果提示语
 */
public final class CommonErrorMsgUtils {

    private CommonErrorMsgUtils() {
    }

    /**
     * 批量操作的结果标题，如“共2张单据，完成成功0张，失败2张。”
     *
     * @param totalCount   单据总数
     * @param operateName  操作名称
     * @param successCount 成功数
     * @return 标题
     */
    public static String getPartSuccessMsg(int totalCount, String operateName, int successCount) {
        return ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张。", "CommonErrorMsgUtils_0",
                "sihc-soecadm-common", totalCount, operateName, successCount, totalCount - successCount);
    }
}
