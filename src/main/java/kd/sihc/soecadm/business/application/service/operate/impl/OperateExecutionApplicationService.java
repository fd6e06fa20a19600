/*
 * Runs follow-up work after list or bill operations succeed. For a publication batch, it rewrites
 * the batch link on publicity person records. Persons in the batch's entry point to the batch, and
 * persons the page cached as removed are unlinked if they still point to it. All are saved in one
 * call, and a custom success notice replaces the standard message. For the talk and outgoing audit
 * lists, the input operation opens a single or multi input modal depending on how many records
 * succeeded, with a close callback to the list plugin; other operations just show success.
 */
package kd.sihc.soecadm.business.application.service.operate.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.common.enums.convo.ConvoOperateEnum;
import kd.sihc.soecadm.common.enums.outaudit.OutAuditOperateEnum;

/**
 * 操作成功后的后续执行
 */
public class OperateExecutionApplicationService implements IOperateExecutionApplicationService {

    private static final HRBaseServiceHelper PUBPER_HELPER = new HRBaseServiceHelper("soecadm_pubper");

    @Override
    public void pubBatOperationExecution(AfterDoOperationEventArgs args, IFormView view) {
        DynamicObject pubBat = view.getModel().getDataEntity(true);
        long pubBatId = pubBat.getLong("id");
        List<Object> pubPerIds = pubBat.getDynamicObjectCollection("per_entity").stream()
            .map(perEntry -> perEntry.get("pubperid")).collect(Collectors.toList());
        // Wrapped in an ArrayList because Arrays.asList is fixed-size, and removed persons are
        // appended further down.
        List<DynamicObject> pubPers = new ArrayList<>(Arrays.asList(PUBPER_HELPER.loadDynamicObjectArray(pubPerIds.toArray())));
        pubPers.forEach(pubPer -> pubPer.set("pubbatid", pubBatId));
        // 从批次中删除的公示人员（页面缓存 pubperid，逗号分隔）解除与本批次的关联
        String delPubPerIdStr = view.getPageCache().get("pubperid");
        if (HRStringUtils.isNotEmpty(delPubPerIdStr)) {
            // A cached value of "11,12" becomes the ids 11 and 12; a piece that is not a number
            // throws NumberFormatException.
            Object[] delPubPerIds = Arrays.stream(delPubPerIdStr.split(",")).map(Long::valueOf).toArray();
            for (DynamicObject delPubPer : PUBPER_HELPER.loadDynamicObjectArray(delPubPerIds)) {
                // Only persons still linked to this batch are unlinked; a person already pointing
                // elsewhere is left as it is and not saved.
                if (delPubPer.getLong("pubbatid") == pubBatId) {
                    delPubPer.set("pubbatid", 0L);
                    pubPers.add(delPubPer);
                }
            }
            // The cache is cleared so the same removals are not processed again on the next
            // operation.
            view.getPageCache().remove("pubperid");
        }
        PUBPER_HELPER.save(pubPers.toArray(new DynamicObject[0]));
        // The platform's own message is suppressed so that only the notice below is shown.
        args.getOperationResult().setShowMessage(false);
        view.showSuccessNotification(ResManager.loadKDString("%s成功。", "OperateExecutionApplicationService_0",
            "sihc-soecadm-business", ((AbstractOperate) args.getSource()).getOperateName()));
    }

    @Override
    public void convoOperationExecution(List<Object> successPkIds, AbstractOperate operate, IFormView view) {
        // Only the input operation opens a form; every other key falls through to the plain
        // success notice.
        if (ConvoOperateEnum.INPUT.getCode().equals(operate.getOperateKey())) {
            showInputForm(successPkIds, "soecadm_inpconvo_single", "soecadm_inpconvo_multi", "convo_id", view,
                new CloseCallBack("kd.sihc.soecadm.formplugin.web.convo.ConvoListPlugin", operate.getOperateKey()));
        } else {
            view.showSuccessNotification(ResManager.loadKDString("%s成功。", "OperateExecutionApplicationService_0",
                "sihc-soecadm-business", operate.getOperateName()));
        }
    }

    @Override
    public void outAuditOperationExecution(List<Object> successPkIds, AbstractOperate operate, IFormView view) {
        if (OutAuditOperateEnum.INPUT.getCode().equals(operate.getOperateKey())) {
            showInputForm(successPkIds, "soecadm_outaudit_single", "soecadm_outaudit_multi", "outaudit_id", view,
                new CloseCallBack("kd.sihc.soecadm.formplugin.web.outaudit.OutAuditListPlugin", operate.getOperateKey()));
        } else {
            view.showSuccessNotification(ResManager.loadKDString("%s成功。", "OperateExecutionApplicationService_0",
                "sihc-soecadm-business", operate.getOperateName()));
        }
    }

    /**
     * 录入弹窗：一条时打开单条录入，主键原样传入；多条时打开批量录入，主键以逗号拼接传入；关闭后回到列表插件
     */
    private void showInputForm(List<Object> ids, String singleFormId, String multiFormId, String idParam, IFormView view,
            CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Exactly one id opens the single form with the raw id; otherwise the multi form gets the
        // ids joined with commas, so [5, 8] gives "5,8" and an empty list gives "".
        if (ids.size() == 1) {
            showParameter.setFormId(singleFormId);
            showParameter.setCustomParam(idParam, ids.get(0));
        } else {
            showParameter.setFormId(multiFormId);
            showParameter.setCustomParam(idParam, ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        // The callback's action id is the operate key, so the list plugin can tell which
        // operation's form was closed.
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
