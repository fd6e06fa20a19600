/*
 * Prepares the conversation bill form before it opens and resets it after completion operations.
 * Before opening, it loads the conversation record by the form's primary key. Unless the activity
 * status is "0", it forces view mode and releases the record's "modify" mutex. An "openfromrec"
 * custom parameter then switches the form back to edit mode, and the caption shows the record's
 * fullname. After an operation whose key contains "compl", the form switches to view mode and
 * refreshes.
 */
package kd.sihc.soecadm.formplugin.web.convo;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.sihc.soecadm.business.queryservice.convo.IConvoQueryService;
import kd.sihc.soecadm.business.queryservice.convo.impl.ConvoQueryService;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

public final class ConvoBillPlugin extends ConvoPersonComPlugin {
    /**
     * One query service instance, shared by every instance of this plugin.
     */
    private static final IConvoQueryService convoQueryService = new ConvoQueryService();

    /**
     * 界面打开监听——按活动状态设置打开状态和标题
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        // The primary key is cast to Long. If no record is found, the status and caption keep
        // whatever the show parameter already had.
        DynamicObject convo = convoQueryService.getConvoById((Long) pkId);
        if (convo != null) {
            String activityStatus = convo.getString("activitystatus");
            if (!"0".equals(activityStatus)) {
                //非待开始
                formShowParameter.setStatus(OperationStatus.VIEW);
                // The form opens read-only here, so the modify lock on this soecadm_convo id is
                // released and not left held by a form that cannot edit.
                MutexHelper.release("soecadm_convo", "modify", pkId.toString());
            }
            // This check runs after the status rule, so the parameter wins: a record with a
            // non-"0" status still opens in EDIT, although its modify lock was already released
            // above.
            if (formShowParameter.getCustomParam("openfromrec") != null) {
                //带有openfromrec参数时以编辑状态打开
                formShowParameter.setStatus(OperationStatus.EDIT);
            }
            // The %s in the localized template is filled with the record's fullname.
            formShowParameter.setCaption(ResManager.loadKDString("任职谈话-%s", "ConvoBillPlugin_0",
                    "sihc-soecadm-formplugin", new Object[]{convo.getString("fullname")}));
        }
    }

    /**
     * 加载数据之前监听
     */
    @Override
    public void beforeBindData(EventObject evt){
        super.beforeBindData(evt);
        Label label = this.getControl("activitytitleap");
        // This fixed localized title is set on every bind, whatever the record.
        label.setText(ResManager.loadKDString("任职谈话", "ConvoBillPlugin_1",
                "sihc-soecadm-formplugin", new Object[0]));
    }

    /**
     * 操作之后的监听——完成操作后切换为查看状态并刷新
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //operateKey==xxxcompl
        if (operateKey.contains("compl")) {
            // The status is changed on the show parameter before the refresh, so the reloaded form
            // renders read-only.
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
    }
}
