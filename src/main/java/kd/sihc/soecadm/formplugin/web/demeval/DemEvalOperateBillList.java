/*
 * Completes a democratic evaluation from a list in two steps: the check operation tbl_compdemeval,
 * then the operation tbl_compdemeval_do, which does the work. When tbl_compdemeval succeeds, the
 * evaluation behind the first selected row is loaded and checked for evaluators who have not taken
 * part. If none are found, tbl_compdemeval_do is invoked at once. Otherwise a confirm box with
 * callback id tbl_compdemeval is shown, and confirmCallBack invokes tbl_compdemeval_do only on a
 * Yes. The outcome of tbl_compdemeval_do is then reported and the list refreshed.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import com.google.common.base.Joiner;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.business.application.service.demeval.impl.DemEvalApplicationServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;

/**
 * 描述:民主测评列表操作插件
 */
public final class DemEvalOperateBillList extends HRCoreBaseBillList {

    /**
     * Static, so one query service and one application service are shared by every instance of
     * this plugin.
     */
    private static final IDemEvalQueryService demEvalQueryService = new DemEvalQueryServiceImpl();
    private static final IDemEvalApplicationService demEvalApplicationService = new DemEvalApplicationServiceImpl();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Every branch needs a non-null result, and only a successful tbl_compdemeval starts the
        // evaluator check.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess() && "tbl_compdemeval".equals(args.getOperateKey())) {
            boolean showConfirm = compDemEvalHandle(args);
            // False means no confirm box was opened, so the work runs without asking; true leaves
            // the decision to confirmCallBack.
            if (!showConfirm) {
                getView().invokeOperation("tbl_compdemeval_do");
            }
        } else if (Objects.nonNull(operationResult) && operationResult.isSuccess() && "tbl_compdemeval_do".equals(args.getOperateKey())) {
            getView().showSuccessNotification(ResManager.loadKDString("完成民主测评。", "DemEvalApplicationServiceImpl_3", "sihc-soecadm-business", new Object[0]));
            //刷新列表
            this.getView().invokeOperation("refresh");
            //刷新测评进度查看列表
            if ("soecadm_evaltracklist".equals(this.getView().getEntityId())) {
                // The extra refresh runs only when this list is the progress list
                // soecadm_evaltracklist; the current view is passed as both arguments.
                demEvalApplicationService.listPageRefresh(this.getView(), this.getView());
            }
        } else if (Objects.nonNull(operationResult) && !operationResult.isSuccess() && HRStringUtils.isNotEmpty(operationResult.getMessage()) && "tbl_compdemeval_do".equals(args.getOperateKey())) {
            // A failed tbl_compdemeval_do is shown as a tip only when it carries a non-empty
            // message; a failure with no message shows nothing from this plugin.
            getView().showTipNotification(operationResult.getMessage());
        }
    }

    /**
     * The callback id must match the ConfirmCallBackListener id used in both handle methods; any
     * result other than Yes leaves the evaluation uncompleted.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("tbl_compdemeval".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            getView().invokeOperation("tbl_compdemeval_do");
        }
    }

    /**
     * Returns true when a confirm box was shown and false when tbl_compdemeval_do may run
     * directly.
     */
    private boolean compDemEvalHandle(AfterDoOperationEventArgs args) {
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection selectedRowList = listView.getSelectedRows();
        // Only the first selected row is used, and its primary key is cast to Long, so at least
        // one row must be selected and its key must be a Long.
        Long demEvalId = (Long) selectedRowList.get(0).getPrimaryKeyValue();
        DynamicObject demEval = demEvalQueryService.getDemEvalById(demEvalId);
        // A realorcryptonym value of "1" goes to realCompHandle; every other value, null included,
        // goes to anonCompHandle.
        if ("1".equals(demEval.getString("realorcryptonym"))) {
            return realCompHandle(demEval, args);
        } else {
            return anonCompHandle(demEval, args);
        }
    }

    /**
     * This path gets only a success flag from the service and no list of names, so the message
     * cannot say who is missing.
     */
    private boolean anonCompHandle(DynamicObject demEval, AfterDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        ResponseDTO<?> resDTO = demEvalApplicationService.getAnonIncompleteEvaluator(demEval, this.getView());
        boolean showConfirm = false;
        // A failed response means incomplete evaluators exist; the operation's display name fills
        // the %s in the question.
        if (!resDTO.getSuccess()) {
            String errorMsg = ResManager.loadKDString("当前测评任务中存在未参与的评价者，确定要“%s”吗？",
                    "DemEvalOperateBillList_4",
                    "sihc-soecadm-formplugin", operate.getOperateName());
            getView().showConfirm(errorMsg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("tbl_compdemeval"));
            showConfirm = true;
        }
        return showConfirm;
    }

    /**
     * The failed response carries the names of evaluators who have not taken part, and these are
     * written into the confirm text.
     */
    private boolean realCompHandle(DynamicObject demEval, AfterDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        boolean showConfirm = false;
        ResponseDTO<List<String>> resDTO = demEvalApplicationService.getIncompleteEvaluator(demEval, this.getView());
        if (!resDTO.getSuccess()) {
            // Example: for five missing names A, B, C, D, E, the text lists "A、B、C" and reports 5
            // people; with three or fewer names, all of them are listed and no count is shown.
            if (resDTO.getResult().size() > 3) {
                String perMsg = Joiner.on("、").join(resDTO.getResult().subList(0, 3));
                String errorMsg = ResManager.loadKDString("当前测评任务中%s等%d人未参与评价，确定要“%s”吗？",
                        "DemEvalOperateBillList_1",
                        "sihc-soecadm-formplugin", perMsg, resDTO.getResult().size(), operate.getOperateName());
                getView().showConfirm(errorMsg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("tbl_compdemeval"));
            } else {
                String errorMsg = ResManager.loadKDString("当前测评任务中%s未参与评价，确定要“%s”吗？",
                        "DemEvalOperateBillList_0",
                        "sihc-soecadm-formplugin", Joiner.on("、").join(resDTO.getResult()), operate.getOperateName());
                getView().showConfirm(errorMsg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("tbl_compdemeval"));
            }
            // Both message branches open a box, so any failed response returns true.
            showConfirm = true;
        }
        return showConfirm;
    }
}
