/*
 * Builds the parameter map for the publication template page from the current publication batch,
 * then shows that page. It opens either as a modal preview or embedded in the batch page's
 * flex_pubtmpl container. showTempFormHandle calls customParamHandle. Only in the embedded case
 * does it store the parameters as JSON, and the template page id, in the page cache.
 */
package kd.sihc.soecadm.business.domain.publication.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.sihc.soecadm.business.domain.publication.IPubTempDomainService;

/**
 * 公示模板领域服务
 */
public class PubTempDomainService implements IPubTempDomainService {

    /**
     * 模板页面
     */
    private static final String TEMP_FORM_ID = "soebs_tmplpreview";

    @Override
    public void showTempFormHandle(IFormView view, Boolean isPreview) {
        // 未选模板时没有可展示的模板页面
        if (view.getModel().getValue("pubtmpl") == null) {
            return;
        }
        Map<String, Object> customParam = customParamHandle(view, isPreview);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TEMP_FORM_ID);
        showParameter.setCustomParams(customParam);
        // Preview returns right after the modal is shown, so the page cache keeps whatever an
        // earlier embedded showing stored.
        if (Boolean.TRUE.equals(isPreview)) {
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(showParameter);
            return;
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flex_pubtmpl");
        // The embedded page opens in the batch page's status, e.g. view-only when the batch is
        // being viewed.
        showParameter.setStatus(view.getFormShowParameter().getStatus());
        view.showForm(showParameter);
        // 保存前据此判断模板页面展示后数据是否变化，并取模板页面的正文
        view.getPageCache().put("pubtmpl", JSON.toJSONString(customParam));
        view.getPageCache().put("tmpl_pageId", showParameter.getPageId());
    }

    @Override
    public Map<String, Object> customParamHandle(IFormView view, Boolean isPreview) {
        IDataModel model = view.getModel();
        // Passing true includes entry rows, which the per_entity loop below reads.
        DynamicObject pubBat = model.getDataEntity(true);
        // LinkedHashMap keeps keys in insertion order.
        Map<String, Object> customParam = new LinkedHashMap<>(16);
        customParam.put("pubtmpl", pubBat.getString("pubtmpl"));
        // 公示信息
        customParam.put("pubtitle", pubBat.getString("pubtitle"));
        customParam.put("pubstartdate", formatDate(pubBat.getDate("pubstartdate")));
        customParam.put("pubenddate", formatDate(pubBat.getDate("pubenddate")));
        // Only the organization's name is passed, not the object.
        customParam.put("pubinscorg", pubBat.getString("pubinscorg.name"));
        customParam.put("pubmode", pubBat.getString("pubmode"));
        customParam.put("pubscope", pubBat.getString("pubscope"));
        // 公示举报受理信息
        List<Map<String, String>> accInfo = new ArrayList<>(1);
        Map<String, String> acc = new LinkedHashMap<>(4);
        acc.put("recdept", pubBat.getString("recdept"));
        acc.put("receiver", pubBat.getString("receiver"));
        acc.put("recphone", pubBat.getString("recphone"));
        acc.put("recemail", pubBat.getString("recemail"));
        // accinfo is a list holding exactly one map of the receiving details.
        accInfo.add(acc);
        customParam.put("accinfo", accInfo);
        // 公示人员
        List<Map<String, String>> accPerInfo = new ArrayList<>(10);
        // One map per person row, in row order; with no rows the list is empty.
        for (DynamicObject perEntry : pubBat.getDynamicObjectCollection("per_entity")) {
            Map<String, String> per = new LinkedHashMap<>(3);
            per.put("pubpername", perEntry.getString("pubpername"));
            per.put("pubperno", perEntry.getString("pubperno"));
            per.put("aposname", perEntry.getString("aposname"));
            accPerInfo.add(per);
        }
        customParam.put("accperinfo", accPerInfo);
        // 正文：已有的公示内容，为空时由模板页面按模板生成
        customParam.put("richtext", pubBat.getString("pubcontent_tag"));
        return customParam;
    }

    private static String formatDate(Date date) {
        // A new SimpleDateFormat per call avoids sharing an instance, since the class is not
        // thread-safe. A null date becomes an empty string.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
