package kd.sihc.soecadm.business.domain.publication;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 公示模板领域服务
 */
public interface IPubTempDomainService {

    /**
     * 按公示批次所选模板展示模板页面（嵌入 flex_pubtmpl），并在页面缓存中记下展示所用参数（pubtmpl）与模板页面（tmpl_pageId）
     *
     * @param view 公示批次页面
     * @param isPreview 是否以预览弹窗展示，否则嵌入批次页面
     */
    void showTempFormHandle(IFormView view, Boolean isPreview);

    /**
     * 由公示批次页面当前数据生成模板参数：模板、公示信息、举报受理信息（accinfo）、公示人员（accperinfo）与正文（richtext）
     *
     * @param view 公示批次页面
     * @param isPreview 是否预览：预览时正文取批次已保存的公示内容
     * @return 模板参数，值均为字符串（空值为空字符串）或字符串行的列表
     */
    Map<String, Object> customParamHandle(IFormView view, Boolean isPreview);
}
