// Stand-in for the platform's bill show parameter: a form shown for one stored record.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus status) {
        setStatus(status == BillOperationStatus.VIEW ? OperationStatus.VIEW
                : status == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.ADDNEW);
    }
}
