// Stand-in for the sibling app's licence prompt: the parameter of the prompt form for a prompt type.
package kd.sihc.soebs.business.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class CertPromptUtil {
    private CertPromptUtil() {
    }

    public static FormShowParameter getCertCountFormShowParameter(String promptType) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soebs_certprompt");
        param.setCustomParam("prompttype", promptType);
        param.getOpenStyle().setShowType(ShowType.Modal);
        return param;
    }
}
