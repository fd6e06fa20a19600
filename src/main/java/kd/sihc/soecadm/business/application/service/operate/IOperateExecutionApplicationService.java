package kd.sihc.soecadm.business.application.service.operate;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * 操作成功后的后续执行
 */
public interface IOperateExecutionApplicationService {

    /**
     * 公示批次操作成功后：批次内的公示人员关联本批次，页面缓存中删除的公示人员解除关联，并提示操作成功
     *
     * @param args 操作后事件
     * @param view 公示批次页面
     */
    void pubBatOperationExecution(AfterDoOperationEventArgs args, IFormView view);

    /**
     * 任职谈话列表操作成功后：录入操作按成功条数打开单人或多人录入弹窗，其他操作提示操作成功
     *
     * @param successPkIds 操作成功的任职谈话主键
     * @param operate 操作
     * @param view 列表页面
     */
    void convoOperationExecution(List<Object> successPkIds, AbstractOperate operate, IFormView view);

    /**
     * 离任审计列表操作成功后：录入操作按成功条数打开单条或批量录入弹窗，其他操作提示操作成功
     *
     * @param successPkIds 操作成功的离任审计主键
     * @param operate 操作
     * @param view 列表页面
     */
    void outAuditOperationExecution(List<Object> successPkIds, AbstractOperate operate, IFormView view);
}
