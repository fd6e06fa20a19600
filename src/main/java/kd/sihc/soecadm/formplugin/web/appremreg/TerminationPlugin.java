/*
 * Collects a termination explanation on a small form. When btnok is clicked, it returns the
 * explanation, plus any id the opener passed in, to the parent and closes.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 填写终止说明，确认后返回父页面
 */
public final class TerminationPlugin extends AbstractFormPlugin {

    /**
     * 注册事件
     *
     * @param evt 事件参数
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Button okBtn = this.getControl("btnok");
        // Only btnok is registered here, yet click still checks the key, so other clicks routed to
        // click are ignored.
        okBtn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<String, Object> returnMap = new HashMap<>();
        if (HRStringUtils.equals(key, "btnok")) {
            // The id is copied only when the opener supplied one, so the parent may receive a map
            // without id.
            if (this.getView().getFormShowParameter().getCustomParam("id") != null) {
                returnMap.put("id", this.getView().getFormShowParameter().getCustomParam("id"));
            }
            OrmLocaleValue value = (OrmLocaleValue) this.getModel().getValue("terminationexplain");
            returnMap.put("plain", value);
            // The data is returned before close so that the parent's close callback can read the
            // map under the keys id and plain.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }
}
