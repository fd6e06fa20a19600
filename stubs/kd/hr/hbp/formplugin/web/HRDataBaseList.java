// Stand-in for the HR base layer's data list plug-in base.
package kd.hr.hbp.formplugin.web;

public abstract class HRDataBaseList extends kd.bos.list.plugin.AbstractListPlugin {
}
