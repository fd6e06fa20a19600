/*
 * Checks the license count of an app on an entity; when the check fails it opens the license
 * prompt form on the given view and reports false, otherwise it reports true.
 */
package kd.sihc.soecadm.business.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;

/**
 * 许可工具：许可数量校验
 */
public final class CertVerifyUtils {

    private CertVerifyUtils() {
    }

    /**
     * 校验应用在实体上的许可数量，不通过时弹出许可提示
     *
     * @param view 当前页面
     * @param appId 应用
     * @param entityId 实体
     * @param caption 许可提示的标题，为null时不设置
     * @return 校验是否通过
     */
    public static boolean verifyCertCount(IFormView view, String appId, String entityId, String caption) {
        // The license service comes from the shared factory, so repeated checks reuse one
        // instance.
        CertResDTO<String> certResDTO = ServiceFactory.getService(SIHCCertApplicationServiceImpl.class).verifyCertCount(appId, entityId);
        if (!certResDTO.getSuccess()) {
            // The failure result text is used to build the prompt form parameters.
            FormShowParameter showParameter = CertPromptUtil.getCertCountFormShowParameter(certResDTO.getResult());
            // A null caption keeps whatever title the prompt form parameters already carry.
            if (caption != null) {
                showParameter.setCaption(caption);
            }
            // The prompt is shown before returning false, so a caller only needs to stop its own
            // flow.
            view.showForm(showParameter);
            return false;
        }
        return true;
    }
}
