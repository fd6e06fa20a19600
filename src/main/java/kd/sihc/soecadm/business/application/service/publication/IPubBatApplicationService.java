package kd.sihc.soecadm.business.application.service.publication;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 公示批次应用服务
 */
public interface IPubBatApplicationService {

    /**
     * 将选择的公示人员逐行添加到批次的人员分录
     *
     * @param view 公示批次页面
     * @param pubPerIdList 公示人员（任前公示）主键
     */
    void setValueHandle(IFormView view, List<Long> pubPerIdList);
}
