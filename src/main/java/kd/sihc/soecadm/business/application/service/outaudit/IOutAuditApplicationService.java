package kd.sihc.soecadm.business.application.service.outaudit;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 离任审计应用服务
 */
public interface IOutAuditApplicationService {

    /**
     * 批量录入时新增的离任审计：在分录中按给定顺序为每个离任审计新增一行（审计、姓名、工号）
     *
     * @param view 批量录入页面
     * @param outAuditIds 离任审计主键
     */
    void setValueHandle(IFormView view, List<Long> outAuditIds);

    /**
     * 打开批量录入时带入的离任审计：同样逐个新增一行，带入的数据不算作用户修改
     *
     * @param view 批量录入页面
     * @param outAuditIds 离任审计主键
     */
    void setBatchValueHandle(IFormView view, List<Long> outAuditIds);
}
