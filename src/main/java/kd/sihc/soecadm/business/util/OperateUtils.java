/*
 * Runs a named operation on the parent of the given view and reports success only when a parent
 * exists and its operation succeeds.
 */
package kd.sihc.soecadm.business.util;

import java.util.Objects;

import kd.bos.form.IFormView;

/**
 * 操作工具
 */
public final class OperateUtils {

    private OperateUtils() {
    }

    /**
     * 执行父页面的操作（如权限校验操作）
     *
     * @param view 当前页面
     * @param operateKey 父页面的操作
     * @return 父页面存在且操作成功时为true
     */
    public static boolean invokeParentOperate(IFormView view, String operateKey) {
        IFormView parentView = view.getParentView();
        // Without a parent view the operation is not attempted and the result is false.
        return Objects.nonNull(parentView) && parentView.invokeOperation(operateKey).isSuccess();
    }
}
