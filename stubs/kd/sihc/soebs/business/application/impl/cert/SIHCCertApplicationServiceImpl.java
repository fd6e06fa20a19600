// Stand-in for the sibling app's licence-count service. No licence can be had here: it always refuses.
package kd.sihc.soebs.business.application.impl.cert;

import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.enums.cert.HRCertPromptInfoTypeEnum;

public class SIHCCertApplicationServiceImpl {
    public CertResDTO<String> verifyCertCount(String appId, String entityId) {
        return new CertResDTO<>(false, HRCertPromptInfoTypeEnum.EXCEED.getName());
    }
}
