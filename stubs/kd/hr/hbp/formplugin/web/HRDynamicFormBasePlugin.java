// Stand-in for the HR base layer's dynamic form plug-in base.
package kd.hr.hbp.formplugin.web;

public abstract class HRDynamicFormBasePlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
