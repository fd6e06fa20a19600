// Stand-in for the HR base layer's data edit plug-in base.
package kd.hr.hbp.formplugin.web;

public abstract class HRDataBaseEdit extends kd.bos.bill.AbstractBillPlugIn {
}
