/*
 * Form plugin for one motion bill. It limits the participant picker to employees and decides, when
 * the bill opens, whether it is read-only; that decision uses the stored activity status fetched
 * through the shared domain service, with "0" meaning pending. After save or save-and-complete it
 * can switch the page back to view and reload it. Every status check reads the saved record by id,
 * not the values currently in the form.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.motion.service.MotionDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

public final class MotionBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * One service instance is fetched when the class loads and is shared by every plugin instance.
     */
    private static final MotionDomainService motionDomainService =
        ServiceFactory.getService(MotionDomainService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit participant = getView().getControl("participant");
        // Without this registration beforeF7Select would never fire for the participant picker.
        participant.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("participant".equals(propertyName)) {
            // employeeFilter works on the event itself, so the filter it sets applies to the list
            // the picker opens.
            ActivityFormCommonService activityFormCommonService = new ActivityFormCommonService();
            activityFormCommonService.employeeFilter(beforeF7SelectEvent);
        }
    }

    /**
     * 根据动议的活动状态设置单据打开状态，并设置标题
     *
     * @param args 事件对象
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        // The bill is re-read from storage, so the open status follows the saved activity status
        // and not anything passed in by the caller.
        DynamicObject motionBill = motionDomainService.getMotionBillById((Long)pkId);
        if (motionBill != null) {
            String activityStatus = motionBill.getString("activitystatus");
            // Any status other than "0" opens read-only, and the modify lock for this id is
            // released so a view-only page does not hold it.
            if (!"0".equals(activityStatus)) {
                formShowParameter.setStatus(OperationStatus.VIEW);
                MutexHelper.release("soecadm_motion", "modify", pkId.toString());
            }
            // This check runs after the status rule, so openfromrec wins: a bill with status "1"
            // opened with that parameter still opens in EDIT.
            if (formShowParameter.getCustomParam("openfromrec") != null) {
                formShowParameter.setStatus(OperationStatus.EDIT);
            }
            // ResManager puts fullname into %s, so a bill named X gets the caption "动议-X".
            formShowParameter.setCaption(ResManager.loadKDString("动议-%s", "MotionListPlugin_3",
                "sihc-soecadm-formplugin", motionBill.getString("fullname")));
        }
    }

    /**
     * 点击按钮前做的操作
     *
     * @param args 事件对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取 FormOperate
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // An unsaved bill has no stored record, so the lookup returns null and the operation goes
        // on untouched.
        Long id = (Long)this.getModel().getValue("id");
        DynamicObject motionBill = motionDomainService.getMotionBillById(id);
        if (motionBill == null) {
            return;
        }
        String activityStatus = motionBill.getString("activitystatus");
        // 点击保存或保存并完成，如果活动状态不为待处理，则将状态切回查看态
        if (("save".equals(operateKey) || "save_complete".equals(operateKey)) && !"0".equals(activityStatus)) {
            // The operation is not cancelled here; only the page status changes, and the refresh
            // reloads it. For example, saving a bill with status "1" leaves the page read-only.
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful save-and-complete sets the page to view and reloads it.
        if ("save_complete".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }

    }

}
