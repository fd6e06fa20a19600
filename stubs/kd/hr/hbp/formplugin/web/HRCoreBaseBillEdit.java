// Stand-in for the HR base layer's core bill edit plug-in base.
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseBillEdit extends HRDataBaseEdit {
}
