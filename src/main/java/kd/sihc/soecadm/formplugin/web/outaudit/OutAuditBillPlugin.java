/*
 * Drives the detail form of a single out-audit record. Before the form opens, it loads the record
 * by its primary key, chooses view or edit mode from the record's activitystatus and an optional
 * "openfromrec" parameter, and puts the person's full name in the caption. Before data binding, it
 * sets the activity title label. After a successful operation whose key contains "compl", it
 * switches the form to view mode and refreshes it.
 */
package kd.sihc.soecadm.formplugin.web.outaudit;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.sihc.soecadm.business.queryservice.outaudit.IOutAuditQueryService;
import kd.sihc.soecadm.business.queryservice.outaudit.impl.OutAuditQueryService;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

/**
 * 离任审计单据界面插件
 */
public final class OutAuditBillPlugin extends ConvoPersonComPlugin {
    private static final IOutAuditQueryService outAuditQueryService = new OutAuditQueryService();

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        // The primary key is cast to Long, so the form must be opened with a Long key; any other
        // key type throws ClassCastException here.
        DynamicObject outAudit = outAuditQueryService.getOutAuditById((Long) pkId);
        if (null != outAudit) {
            String activityStatus = outAudit.getString("activitystatus");
            // Only status "0" stays editable. Any other value, including null when the field is
            // empty, forces view mode and releases the "modify" mutex held on this record's id.
            if (!"0".equals(activityStatus)) {
                formShowParameter.setStatus(OperationStatus.VIEW);
                MutexHelper.release("soecadm_outaudit", "modify", pkId.toString());
            }
            // This check runs after the status check, so when "openfromrec" is present it puts the
            // form back into edit mode even for a record whose status is not "0".
            Object openFromRec = formShowParameter.getCustomParam("openfromrec");
            if (null != openFromRec) {
                formShowParameter.setStatus(OperationStatus.EDIT);
            }

            // The caption text comes from resource key OutAuditListPlugin_2, with the record's
            // fullname filling the %s placeholder.
            formShowParameter.setCaption(ResManager.loadKDString("离任审计-%s", "OutAuditListPlugin_2", "sihc-soecadm-formplugin",
                    new Object[] {outAudit.getString("fullname")}));
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Label label = (Label) this.getControl("activitytitleap");
        label.setText(ResManager.loadKDString("离任审计", "OutAuditBillPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //判断是否需要刷新表单数据
        if (operateKey.contains("compl") && null != afterDoOperationEventArgs.getOperationResult()
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // View mode is set before the refresh so that the reloaded form opens read-only.
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
    }
}
