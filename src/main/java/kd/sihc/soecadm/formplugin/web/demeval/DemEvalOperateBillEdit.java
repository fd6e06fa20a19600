/*
 * Serves the form that starts a democratic evaluation for chosen person records. On a new bill it
 * builds one evalrealentry row for each record id passed in the demevalperid custom parameter, and
 * takes org from the first record. After a successful save it refreshes this form and its parent.
 * After a successful initiate operation it saves, opens the evaluation-task form through the
 * application service, passes that form the parent's page id, and closes itself.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.business.application.service.demeval.impl.DemEvalApplicationServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalPerQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalPerQueryServiceImpl;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 民主测评操作界面插件
 */
public final class DemEvalOperateBillEdit extends HRCoreBaseBillEdit {

    /**
     * Both services are created once per class and shared by all form instances.
     */
    private static final Log LOG = LogFactory.getLog(DemEvalOperateBillEdit.class);

    private static final IDemEvalPerQueryService demEvalPerQueryService = new DemEvalPerQueryServiceImpl();
    private static final IDemEvalApplicationService demEvalApplicationService = new DemEvalApplicationServiceImpl();

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The caller must pass demevalperid as a List of Long ids; any other type fails the cast.
        List<Long> demEvalPerIdList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("demevalperid");
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) && CollectionUtils.isNotEmpty(demEvalPerIdList)) {
            // Rows that already exist mean the entry was filled earlier, so building it again
            // would duplicate every person.
            if (CollectionUtils.isNotEmpty(this.getModel().getEntryEntity("evalrealentry"))) {
                return;
            }
            List<DynamicObject> demEvalPerList = demEvalPerQueryService.getDemEvalPerByIdList(demEvalPerIdList);
            TableValueSetter evalEntrySetter = new TableValueSetter();
            // Each addField call appends one value per field, so record n becomes row n. For
            // example, two records give two rows, each holding its demevalper id, appremper id,
            // position name and the looked-up empposorgrelid.
            demEvalPerList.forEach(demEvalPer -> {
                evalEntrySetter.addField("demevalper", new Object[]{demEvalPer.getLong("id")});
                evalEntrySetter.addField("appremper", new Object[]{demEvalPer.getLong("appremper.id")});
                evalEntrySetter.addField("apositionname", new Object[]{demEvalPer.getString("apositionname")});
                Long empposorgrelId = demEvalPerQueryService.getEmpposorgrelIdByAppRemPer(demEvalPer.getDynamicObject("appremper"));
                evalEntrySetter.addField("empposorgrelid", new Object[]{empposorgrelId});
            });
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow("evalrealentry", evalEntrySetter);
            // org is taken only from the first record; all records are assumed to share it.
            this.getModel().setValue("org", demEvalPerList.get(0).get("org"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            DynamicObject demEval = getModel().getDataEntity(true);
            if ("save".equals(args.getOperateKey())) {
                // The default operation message is replaced by a single success tip shown after
                // the refresh. The parent view is refreshed and sendFormAction pushes that update
                // to the client.
                args.getOperationResult().setShowMessage(false);
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "DemEvalApplicationServiceImpl_5", "sihc-soecadm-business", new Object[0]));
                if(Objects.nonNull(this.getView().getParentView())){
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }else if ("bar_initdemeval".equals(args.getOperateKey())) {
                // Saves the bill first, then refreshes it. The task form below is opened from
                // demEval, which was read before this save ran.
                getView().invokeOperation("save");
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "DemEvalApplicationServiceImpl_5", "sihc-soecadm-business", new Object[0]));
                if(Objects.nonNull(this.getView().getParentView())){
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                IFormView evalTaskView = demEvalApplicationService.showEvalTaskFormHandle(demEval, this.getView());
                IFormView parentView = this.getView().getParentView();
                if(Objects.nonNull(parentView)){
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                    // The evaluation-task page stores the parent list's page id under listPageId,
                    // so that page can later find the list it came from.
                    evalTaskView.getPageCache().put("listPageId", parentView.getPageId());
                }
                evalTaskView.showSuccessNotification(ResManager.loadKDString("发起民主测评成功。","DemEvalApplicationServiceImpl_4", "sihc-soecadm-business", new Object[0]));
                // The success tip is shown on the new task form and pushed to it before this form
                // closes.
                this.getView().sendFormAction(evalTaskView);
                getView().close();
            } else if ("bar_view".equals(args.getOperateKey())) {
                demEvalApplicationService.viewDemEval(demEval, this.getView());
            }
        }
        // Only a failed initiate operation with a non-empty message shows that message as a tip;
        // other failures rely on the platform's own reporting.
        if (Objects.nonNull(operationResult) && !operationResult.isSuccess() && "bar_initdemeval".equals(args.getOperateKey())&& HRStringUtils.isNotEmpty(operationResult.getMessage())) {
                    this.getView().showTipNotification(operationResult.getMessage());
        }
    }
}
