package kd.sihc.soecadm.business.application.service.demeval;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;

/**
 * 民主测评应用服务
 */
public interface IDemEvalApplicationService {

    /**
     * 打开民主测评的测评任务（测评进度查看）页面
     *
     * @param demEval 民主测评
     * @param view 当前页面
     * @return 测评任务页面
     */
    IFormView showEvalTaskFormHandle(DynamicObject demEval, IFormView view);

    /**
     * 查看民主测评所用的测评模板
     *
     * @param demEval 民主测评
     * @param view 当前页面
     */
    void viewDemEval(DynamicObject demEval, IFormView view);

    /**
     * 刷新打开测评任务页面的列表（页面缓存 listPageId）
     *
     * @param view 测评任务页面
     * @param sendView 发送刷新的页面
     */
    void listPageRefresh(IFormView view, IFormView sendView);

    /**
     * 匿名测评中未参与评价的匿名账号
     *
     * @param demEval 民主测评
     * @param view 当前页面
     * @return 有未参与的账号时失败，结果为这些账号
     */
    ResponseDTO<List<String>> getAnonIncompleteEvaluator(DynamicObject demEval, IFormView view);

    /**
     * 实名测评中未参与评价的评价者
     *
     * @param demEval 民主测评
     * @param view 当前页面
     * @return 有未参与的评价者时失败，结果为这些评价者的名称
     */
    ResponseDTO<List<String>> getIncompleteEvaluator(DynamicObject demEval, IFormView view);

    /**
     * 按调整结束日期页面填写的结束日期调整民主测评的结束日期
     *
     * @param demEval 民主测评
     * @param view 调整结束日期页面
     */
    void adjEndDate(DynamicObject demEval, IFormView view);
}
