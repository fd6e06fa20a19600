// Stand-in for the HR base layer's core bill list plug-in base.
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseBillList extends HRCoreBaseList {
}
