/*
 * Handles what happens after operations in the out-audit list. Save or complete operations get
 * their result messages rewritten through OperateResultNumberConvertName for the
 * "soecadm_outaudit" entity, and then the list is refreshed. For any other operation, the
 * follow-up depends on whether any primary keys succeeded. The list also refreshes whenever a
 * child form it opened is closed.
 */
package kd.sihc.soecadm.formplugin.web.outaudit;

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
 * 离任审计列表界面插件
 */
public final class OutAuditListPlugin extends HRDataBaseList {

    private static final IOperateExecutionApplicationService operateService = new OperateExecutionApplicationService();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The key is matched by substring, so any operation key containing "save" or "compl" takes
        // this branch and skips the rest of the method.
        if (args.getOperateKey().contains("save") || args.getOperateKey().contains("compl")) {
            OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_outaudit");
            this.getView().invokeOperation("refresh");
            return;
        }
        Optional.ofNullable(args.getOperationResult()).ifPresent(operationResult -> {
            // When no row succeeded, only the converted result message is shown and no follow-up
            // execution runs.
            if (CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
                OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_outaudit");
            } else {
                // The default result message is suppressed because outAuditOperationExecution
                // takes over for the succeeded ids. It receives the operation source, which must
                // be an AbstractOperate.
                args.getOperationResult().setShowMessage(false);
                operateService.outAuditOperationExecution(operationResult.getSuccessPkIds(), (AbstractOperate)args.getSource(), this.getView());
            }
        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes after every child form closes, whatever action id or return data it had.
        this.getView().invokeOperation("refresh");
    }
}
