/*
 * List plugin for the soecadm_reviewfile bill list. It passes row packaging, post-operation
 * handling and bill opening to the shared ISubCheckCommonList defaults, which it supplies with the
 * ARCVER area key, its popup name, the entity number and the list view.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;

public final class SubCheckAcverListPlugin extends HRCoreBaseBillList implements ISubCheckCommonList {

    private static final Log log = LogFactory.getLog(SubCheckAcverListPlugin.class);

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // The platform's own packaging runs first, so setConobssplice works on an event that
        // super.packageData has already filled.
        setConobssplice(e);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        doAfterDoOperation(afterDoOperationEventArgs,this);
    }

    @Override
    public String getOpKey() {
        // getOpKey and getPopName both read ARCVER, so with getEntityNum they are what tell the
        // shared interface code which area this list serves.
        return SubCheckAreaEnum.ARCVER.getAreaKey();
    }

    @Override
    public String getPopName() {
        return SubCheckAreaEnum.ARCVER.getAreaName();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshing after any popup closes reloads the rows, so changes made in the closed form
        // show in the list.
        this.getView().invokeOperation("refresh");
    }

    @Override
    public IListView getListView() {
        // The cast holds only while this plugin is bound to a list view.
        return (IListView) this.getView();
    }

    @Override
    public String getEntityNum() {
        return "soecadm_reviewfile";
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        doBeforeShowBill(e);
    }
}
