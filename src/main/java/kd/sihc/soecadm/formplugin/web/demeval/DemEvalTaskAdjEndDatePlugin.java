/*
 * Edit form for changing the end date of a democratic evaluation task, opened from a parent view
 * whose show parameter holds the task id as taskid. On new data it copies the evaluation's start
 * date and planned end date into the form. The btn_enter operation must first pass the parent's
 * perm_adjenddate operation and then find the evaluation with evaltaskstatus "2", or it is
 * cancelled. Once it has run, the application service's adjEndDate applies the change using this
 * view.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.business.application.service.demeval.impl.DemEvalApplicationServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;
import kd.sihc.soecadm.business.util.OperateUtils;

/**
 * 描述:民主测评任务调整结束日期插件
 */
public final class DemEvalTaskAdjEndDatePlugin extends HRCoreBaseBillEdit {

    private static final IDemEvalQueryService demEvalQueryService = new DemEvalQueryServiceImpl();
    private static final IDemEvalApplicationService demEvalApplicationService = new DemEvalApplicationServiceImpl();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // taskid is read from the parent view's show parameter, so this form must be opened as a
        // child of a page that sets it.
        Long evalTaskId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("taskid");
        DynamicObject demEval = demEvalQueryService.getDemEvalByEvalTaskId(evalTaskId);
        this.getModel().setValue("startdate", demEval.getDate("startdate"));
        this.getModel().setValue("planenddate", demEval.getDate("planenddate"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();

        if ("btn_enter".equals(operate.getOperateKey())) {
            // The parent view's perm_adjenddate operation acts as the permission gate; a false
            // result cancels silently, since no message is shown here.
            if (!OperateUtils.invokeParentOperate(this.getView(), "perm_adjenddate")) {
                args.setCancel(true);
                return;
            }
            //判断是否进行中
            Long evalTaskId = (Long) (this.getView().getParentView().getFormShowParameter().getCustomParam("taskid"));
            DynamicObject demEval = demEvalQueryService.getDemEvalByEvalTaskId(evalTaskId);
            // Any status other than "2", null included, shows a tip and cancels the operation, so
            // the end date stays unchanged.
            if (!"2".equals(demEval.getString("evaltaskstatus"))) {
                String errorMsg = ResManager.loadKDString("仅进行中的测评任务允许调整结束日期。", "DemEvalTaskAdjEndDatePlugin_0", "sihc-soecadm-business",
                        operate.getOperateName());
                this.getView().showTipNotification(errorMsg);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("btn_enter".equals(args.getOperateKey())) {
            // The task is looked up again rather than reused from beforeDoOperation, and
            // adjEndDate receives this view to read the entered values from.
            Long evalTaskId = (Long) (this.getView().getParentView().getFormShowParameter().getCustomParam("taskid"));
            DynamicObject demEval = demEvalQueryService.getDemEvalByEvalTaskId(evalTaskId);
            demEvalApplicationService.adjEndDate(demEval, this.getView());
        }
    }
}
