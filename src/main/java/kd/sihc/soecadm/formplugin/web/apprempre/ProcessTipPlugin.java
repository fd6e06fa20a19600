/*
 * Shows text handed over by the opener: when new data is created, the processInfo custom parameter
 * is copied into the content field.
 */
package kd.sihc.soecadm.formplugin.web.apprempre;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public final class ProcessTipPlugin extends HRDynamicFormBasePlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        String processInfo = (String) this.getView().getFormShowParameter().getCustomParam("processInfo");
        this.getView().getModel().setValue("content", processInfo);
    }
}
