/*
 * Drives the conversation list after operations. Keys containing "save" or "compl" report their
 * result through OperateResultNumberConvertName for soecadm_convo and then refresh the list. For
 * every other operation, the result depends on success. If no row succeeded, only the result
 * message is shown. Otherwise the default message is suppressed and the succeeded ids go to the
 * operation execution service together with the triggering operate and this view. Closing any
 * child form also refreshes the list.
 */
package kd.sihc.soecadm.formplugin.web.convo;

import java.util.Optional;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.operate.impl.OperateExecutionApplicationService;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description:任职谈话调配入口单据列表
 */
public final class ConvoListPlugin extends HRDataBaseList {

    /**
     * One instance is shared by every list plugin instance.
     */
    private static final IOperateExecutionApplicationService operateService = new OperateExecutionApplicationService();

    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().contains("save") || args.getOperateKey().contains("compl")) {
            OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_convo");
            //operateKey==xxxcompl
            this.getView().invokeOperation("refresh");
        } else {
            // A null operation result means nothing further happens for non-save, non-complete
            // operations.
            Optional.ofNullable(args.getOperationResult()).ifPresent(operationResult -> {
                if (CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
                    OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_convo");
                } else {
                    // The default message is hidden because the execution service takes over for
                    // the succeeded rows. Its source is cast to AbstractOperate, so this path
                    // expects the event to come from an operate.
                    args.getOperationResult().setShowMessage(false);
                    //根据操作名执行相应操作，生成调配单据
                    operateService.convoOperationExecution(operationResult.getSuccessPkIds(),
                            (AbstractOperate) args.getSource(), this.getView());
                }
            });
        }
    }

    /**
     * 动态表单关闭后的回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list refreshes after any child form closes, whatever its action id or return data.
        this.getView().invokeOperation("refresh");
    }
}
