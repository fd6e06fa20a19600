package kd.sihc.soecadm.business.application.service.convo;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 任职谈话应用服务
 */
public interface IConvoApplicationService {

    /**
     * 多人录入：在谈话分录中按给定顺序为每个任职谈话新增一行（谈话、姓名、工号）
     *
     * @param view 多人录入页面
     * @param convoIds 任职谈话主键
     */
    void setValueHandle(IFormView view, List<Long> convoIds);
}
