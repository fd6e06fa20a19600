/*
 * Backs the democratic evaluation pages: opening the task tracking list and the template,
 * refreshing a linked list page, adjusting the planned end date, and finding evaluators who have
 * not rated. The two incomplete-evaluator methods build id-to-name maps from the evaluation's
 * entries and pass them to incomplete. For each evaluator, incomplete checks for an evaluation
 * record by task, evaluator type and id. Missing names are collected into one list, and whether
 * that list is empty decides success or failure.
 */
package kd.sihc.soecadm.business.application.service.demeval.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;

/**
 * 民主测评应用服务
 */
public class DemEvalApplicationServiceImpl implements IDemEvalApplicationService {

    private static final HRBaseServiceHelper DEMEVAL_HELPER = new HRBaseServiceHelper("soecadm_demeval");

    /**
     * 测评记录：评价者（1内部 2外部 3匿名账号）在测评任务中的评价信息
     */
    private static final HRBaseServiceHelper EVALRECORD_HELPER = new HRBaseServiceHelper("soeem_evalrecord");

    private static final String EVAL_TRACK_LIST = "soecadm_evaltracklist";

    @Override
    public IFormView showEvalTaskFormHandle(DynamicObject demEval, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EVAL_TRACK_LIST);
        // The tracking list receives the evaluation task id as taskid and opens in a new main tab
        // titled with the bill number.
        showParameter.setCustomParam("taskid", demEval.getLong("evaltask.id"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("民主测评-%s", "DemEvalBillList_1", "sihc-soecadm-formplugin",
                demEval.getString("billno")));
        view.showForm(showParameter);
        // The opened page is looked up by the parameter's page id, so the caller gets a handle to
        // the page it just showed.
        return view.getView(showParameter.getPageId());
    }

    @Override
    public void viewDemEval(DynamicObject demEval, IFormView view) {
        DynamicObject evalTemp = demEval.getDynamicObject("evaltemp");
        // Without a template, only a tip is shown and no form opens.
        if (Objects.isNull(evalTemp)) {
            view.showTipNotification(ResManager.loadKDString("请先选择测评模板。", "DemEvalApplicationServiceImpl_0", "sihc-soecadm-business"));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("soeem_evaltemp");
        // The chosen template opens read-only in a modal window.
        showParameter.setPkId(evalTemp.getPkValue());
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    @Override
    public void listPageRefresh(IFormView view, IFormView sendView) {
        String listPageId = view.getPageCache().get("listPageId");
        // An empty cache entry skips the lookup, and a page id whose view is not found does
        // nothing.
        IFormView listView = HRStringUtils.isEmpty(listPageId) ? null : view.getView(listPageId);
        if (Objects.nonNull(listView)) {
            listView.invokeOperation("refresh");
            // The refresh was run against another page, so sendFormAction pushes that page's
            // changes out through the sending view.
            sendView.sendFormAction(listView);
        }
    }

    @Override
    public ResponseDTO<List<String>> getAnonIncompleteEvaluator(DynamicObject demEval, IFormView view) {
        Map<Long, String> accounts = new LinkedHashMap<>();
        for (DynamicObject anon : demEval.getDynamicObjectCollection("anonentry")) {
            // Anonymous accounts are keyed by entry primary key and checked as evaluator type "3".
            accounts.put((Long) anon.getPkValue(), anon.getString("accountanon"));
        }
        return incomplete(demEval, "3", accounts, new ArrayList<>());
    }

    @Override
    public ResponseDTO<List<String>> getIncompleteEvaluator(DynamicObject demEval, IFormView view) {
        Map<Long, String> innerEvaluators = new LinkedHashMap<>();
        for (DynamicObject evalReal : demEval.getDynamicObjectCollection("evalrealentry")) {
            for (DynamicObject employee : evalReal.getDynamicObjectCollection("employees")) {
                // Keyed by employee id, so an employee listed in several real-name entries is
                // checked and reported once, as type "1".
                innerEvaluators.put(employee.getLong("fbasedataid.id"), employee.getString("fbasedataid.name"));
            }
        }
        Map<Long, String> outerEvaluators = new LinkedHashMap<>();
        for (DynamicObject outPel : demEval.getDynamicObjectCollection("outpelentry")) {
            outerEvaluators.put((Long) outPel.getPkValue(), outPel.getString("evaloroutname"));
        }
        List<String> names = new ArrayList<>();
        // Both calls fill the same names list, and only the second call's response is returned;
        // one missing internal evaluator and no missing external ones still gives a failure
        // listing that one name.
        incomplete(demEval, "1", innerEvaluators, names);
        return incomplete(demEval, "2", outerEvaluators, names);
    }

    @Override
    public void adjEndDate(DynamicObject demEval, IFormView view) {
        // The end date is taken from the adjustment page's model and saved at once.
        demEval.set("planenddate", view.getModel().getValue("planenddate"));
        DEMEVAL_HELPER.updateOne(demEval);
        // The parent is captured before close so it can still be refreshed afterwards; without a
        // parent, the date is saved but no refresh or notice follows.
        IFormView parentView = view.getParentView();
        view.close();
        if (Objects.nonNull(parentView)) {
            parentView.invokeOperation("refresh");
            parentView.showSuccessNotification(ResManager.loadKDString("调整结束日期成功。", "DemEvalApplicationServiceImpl_6",
                    "sihc-soecadm-business"));
            view.sendFormAction(parentView);
        }
    }

    /**
     * 把没有测评记录的评价者加到名称列表中；列表不为空时失败
     */
    private ResponseDTO<List<String>> incomplete(DynamicObject demEval, String evaluatorType, Map<Long, String> evaluators,
            List<String> names) {
        for (Map.Entry<Long, String> evaluator : evaluators.entrySet()) {
            // A fresh filter is built for each evaluator from the task, type and evaluator id,
            // which means one existence query per evaluator.
            QFilter filter = new QFilter("evaltask", "=", demEval.getLong("evaltask.id"));
            filter.and(new QFilter("evaluatortype", "=", evaluatorType));
            filter.and(new QFilter("evaluatorid", "=", evaluator.getKey()));
            if (!EVALRECORD_HELPER.isExists(filter)) {
                names.add(evaluator.getValue());
            }
        }
        // The success response also carries the list, which is empty in that case.
        return names.isEmpty() ? ResponseDTO.success(names)
                : ResponseDTO.fail(names, ResManager.loadKDString("存在未参与评价的评价者。", "DemEvalApplicationServiceImpl_7",
                        "sihc-soecadm-business"));
    }
}
