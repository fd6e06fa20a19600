// Stand-in for the HR base layer's core list plug-in base.
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseList extends HRDataBaseList {
}
