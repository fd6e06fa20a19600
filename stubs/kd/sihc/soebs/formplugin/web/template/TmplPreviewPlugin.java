// Stand-in for the sibling app's template page: shows the content it is given (richtext) in its
// editor, or, when there is none, the chosen template's content with ${key} filled from its parameters.
package kd.sihc.soebs.formplugin.web.template;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TmplPreviewPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String text = (String) params.get("richtext");
        if (text == null || text.isEmpty()) {
            DynamicObject template = new HRBaseServiceHelper("soebs_tplmanage").loadSingle(params.get("pubtmpl"));
            text = template == null ? "" : template.getString("content");
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() instanceof String) {
                    text = text.replace("${" + param.getKey() + "}", (String) param.getValue());
                }
            }
        }
        RichTextEditor editor = getControl("emailrichtext");
        editor.setText(text);
    }
}
