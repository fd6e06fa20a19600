/*
 * List plugin for the soecadm_complaintrep bill list that hands packaging, post-operation handling
 * and bill opening to the ISubCheckCommonList defaults, identifying itself to them through the
 * COMVER area and this entity number.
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

public final class SubCheckComRepListPlugin extends HRCoreBaseBillList implements ISubCheckCommonList {

    private static final Log log = LogFactory.getLog(SubCheckComRepListPlugin.class);

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // setConobssplice runs only after super.packageData has done the platform's packaging of
        // the same event.
        setConobssplice(e);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        doAfterDoOperation(afterDoOperationEventArgs,this);
    }

    @Override
    public String getOpKey() {
        // COMVER here and in getPopName, together with getEntityNum, is the only thing that sets
        // this list apart for the shared interface code.
        return SubCheckAreaEnum.COMVER.getAreaKey();
    }

    @Override
    public String getPopName() {
        return SubCheckAreaEnum.COMVER.getAreaName();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Any closed popup triggers a list refresh, so edits made in it show at once.
        this.getView().invokeOperation("refresh");
    }

    @Override
    public IListView getListView() {
        // Valid only while the plugin sits on a list view.
        return (IListView) this.getView();
    }

    @Override
    public String getEntityNum() {
        return "soecadm_complaintrep";
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        doBeforeShowBill(e);
    }
}
