/*
 * Switches the form to view-only status before data binding whenever the loaded record is flagged
 * as system preset; other records keep their normal status.
 */
package kd.sihc.soecadm.formplugin.web.motcandselmet;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class MotCandSelMetFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(final EventObject eventObject) {
        super.beforeBindData(eventObject);
        final boolean isSysPreset = this.getView().getModel().getDataEntity().getBoolean("issyspreset");
        if (isSysPreset) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }
}
