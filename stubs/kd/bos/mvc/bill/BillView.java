// Stand-in for the platform's bill view: a form over one record of its entity. Saving it also
// stores the files uploaded into its attachment panels.
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import standin.Registry;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter param, FormView parent) {
        super(param, parent, Registry.entity(param.getFormId()));
    }

    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        OperationResult result = super.doOperation(operateKey, option);
        JSONObject controls = Registry.form(formId).getJSONObject("controls");
        if (result.isSuccess() && "save".equals(Registry.opType(entityId, operateKey)) && controls != null) {
            for (String key : controls.keySet()) {
                if (AttachmentPanel.class.getName().equals(controls.getString(key))) {
                    ((AttachmentPanel) getControl(key)).store();
                }
            }
        }
        return result;
    }
}
