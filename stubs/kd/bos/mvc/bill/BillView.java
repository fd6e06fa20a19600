// Stand-in for the platform's bill view: a form over one record of its entity.
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Registry;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter param, FormView parent) {
        super(param, parent, Registry.entity(param.getFormId()));
    }
}
