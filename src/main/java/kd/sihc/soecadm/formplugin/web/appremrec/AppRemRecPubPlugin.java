/*
 * Switches the form to view-only when the caller passes a true already_open_edit_page flag. When
 * the save_rec operation runs, it also copies the caller's appremregid parameter into an operation
 * variable as a string, so the operation can read it.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import kd.bos.bill.OperationStatus;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class AppRemRecPubPlugin extends AbstractFormPlugin {
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        Object alreadyOpenEditPage = e.getFormShowParameter().getCustomParam("already_open_edit_page");
        // When present, the flag must be a Boolean, because it is cast directly; an absent flag
        // leaves the form status unchanged.
        if (alreadyOpenEditPage != null && (Boolean) alreadyOpenEditPage) {
            e.getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("save_rec".equals(formOperate.getOperateKey())) {
            Long appremregid = (Long) getView().getFormShowParameter().getCustomParam("appremregid");
            // String.valueOf on a null Long gives the text "null", so a missing appremregid
            // reaches the operation as that string.
            formOperate.getOption().setVariableValue("appremregid", String.valueOf(appremregid));
        }
        
    }
}
