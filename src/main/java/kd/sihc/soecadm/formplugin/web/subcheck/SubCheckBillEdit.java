/*
 * Edit-form plugin for a subcheck bill. Before the form opens, it loads the record and shows it
 * read-only unless activitystatus is "0", and it captions the form with the area name and full
 * name. Before any operation, it rebuilds conobssplice from the translated conobs and
 * versitexplan. After a successful completeverifiy, it releases the edit lock and switches to
 * view. registerListener must attach the verifier field's F7 listener, or beforeF7Select never
 * fires.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.subcheck.service.SubCheckService;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;
import kd.sihc.soecadm.common.enums.ActivityLayoutEnum;
import kd.sihc.soecadm.common.utils.StringJoinUtils;

public final class SubCheckBillEdit extends HRCoreBaseBillEdit implements UploadListener, BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(SubCheckBillEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        // Registering on the verifier control routes that field's F7 selection to beforeF7Select
        // below.
        final BasedataEdit participant = (BasedataEdit) this.getView().getControl("verifier");
        participant.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String propertyName = beforeF7SelectEvent.getProperty().getName();
        // Only the verifier field gets the employee filter, and other base-data fields keep their
        // default F7 list.
        if ("verifier".equals(propertyName)) {
            new ActivityFormCommonService().employeeFilter(beforeF7SelectEvent);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        final BillShowParameter parameter = (BillShowParameter)args.getFormShowParameter();
        String formId = args.getFormShowParameter().getFormId();
        // With the openfromrec custom parameter set, the form id is first mapped through
        // ActivityLayoutEnum.getActivityKey, so the query, the mutex release and the area name all
        // use the mapped key.
        if (parameter.getCustomParam("openfromrec") != null) {
            formId =  ActivityLayoutEnum.getActivityKey(formId);
        }
        // getPkId is cast to Long, and a null result leaves the status and caption as they came
        // in.
        final DynamicObject subCheck = SubCheckService.getInstance().queryOneData((Long)parameter.getPkId(), formId);
        if (subCheck != null) {
            // Any activitystatus other than "0", null included, opens the bill in VIEW and
            // releases the modify mutex for this form id and primary key.
            if (!"0".equals(subCheck.getString("activitystatus"))) {
                parameter.setStatus(OperationStatus.VIEW);
                MutexHelper.release(formId, "modify", parameter.getPkId().toString());
            }

            // Checked after the status rule, so openfromrec forces EDIT even when activitystatus
            // has just set VIEW.
            if (parameter.getCustomParam("openfromrec") != null) {
                parameter.setStatus(OperationStatus.EDIT);
            }

            final String areaName = SubCheckAreaEnum.getEnumByEntityNum(formId).getAreaName();
            final String fullName = subCheck.getString("fullname");
            // The localized "%s-%s" pattern gives, for example, area name X and full name Y as
            // "X-Y".
            final String caption = String.format(ResManager.loadKDString("%s-%s",
                    "SubCheckFormPlugin_8", "sihc-soecadm-formplugin", new Object[0]), areaName, fullName);
            parameter.setCaption(caption);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final String conobs = dataEntity.getString("conobs");
        final String versitexplan = dataEntity.getString("versitexplan");
        final String conobsplice = this.convertConObs(conobs);
        // Runs before every operation, not only save: conobs "A" plus an explanation yields the
        // 不影响任免 label joined with that explanation, in that order.
        dataEntity.set("conobssplice", StringJoinUtils.getInstance().getJoinStr(new String[]{conobsplice, versitexplan}));
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("completeverifiy".equals(operateKey)) {

            final boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
            // Only a successful completeverifiy unlocks the view, sets VIEW and refreshes, and a
            // failed one leaves the form editable.
            if (success) {
                MutexHelper.release(this.getView());
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Maps code A to the 不影响任免 label and B to 影响任免, and returns any other value, null included,
     * unchanged.
     */
    private String convertConObs(String conobs) {
        if ("A".equals(conobs)) {
            conobs = ResManager.loadKDString("不影响任免", "ISubCheckCommonOp_0", "sihc-soecadm-opplugin", new Object[0]);
        }
        if ("B".equals(conobs)) {
            conobs = ResManager.loadKDString("影响任免", "ISubCheckCommonOp_1", "sihc-soecadm-opplugin", new Object[0]);
        }
        return conobs;
    }
}
