// Stand-in for the HR base layer's dynamic list plug-in base.
package kd.hr.hbp.formplugin.web;

public abstract class HRDynamicListBasePlugin extends kd.bos.list.plugin.AbstractListPlugin {
}
