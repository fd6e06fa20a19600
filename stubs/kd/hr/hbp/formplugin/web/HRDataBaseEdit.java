// Stand-in for the HR base layer's data edit plug-in base.
package kd.hr.hbp.formplugin.web;

public abstract class HRDataBaseEdit extends kd.bos.bill.AbstractBillPlugIn {
    /** Sets a head field of the model. */
    protected void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }
}
