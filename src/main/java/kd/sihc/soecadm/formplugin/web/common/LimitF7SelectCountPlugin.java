/*
 * Stops an F7 list selection from closing when more rows are picked than the "residue" count
 * passed in by the caller. Clicking OK records an exceed flag in the page cache, and beforeClosed
 * reads it, shows a tip, clears the flag and cancels the close. The two events must therefore run
 * in that order.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;

/**
 * @desc 页面选择数最大限制
 */
public final class LimitF7SelectCountPlugin extends HRDynamicListBasePlugin {

	public static final String BTNOK = "btnok";
	public static final String IS_EXCEED = "isExceed";

	@Override
    public void registerListener(EventObject evt) {
		super.registerListener(evt);
		this.addClickListeners(BTNOK);
    }

    @Override
	public void beforeClick(BeforeClickEvent evt) {
    	super.beforeClick(evt);
    	Control source = (Control) evt.getSource();
		String key = source.getKey();
    	if (BTNOK.equals(key)) {
    		Object residue = this.getView().getFormShowParameter().getCustomParam("residue");
    		ListView listView = (ListView) this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Only an Integer residue is checked; a missing or non-Integer parameter allows any
            // selection. For example, residue 5 with 6 selected rows sets the flag.
            if ((residue instanceof Integer) && selectedRows.size() > (Integer) residue) {
            	this.getView().getPageCache().put(IS_EXCEED,"1");
            }
    	}
	}

	@Override
    public void beforeClosed(BeforeClosedEvent evt) {
		super.beforeClosed(evt);
    	String isExceed = this.getView().getPageCache().get(IS_EXCEED);
		if (isExceed != null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("最多可选择%s条数据执行。", "MotionListPlugin_0", "sihc-soecadm-formplugin", new Object[] { this.getView().getFormShowParameter().getCustomParam("residue") }));
			// Removing the flag lets a later OK with fewer rows close normally.
			this.getView().getPageCache().remove(IS_EXCEED);
			evt.setCancel(true);
		}
	}

}
