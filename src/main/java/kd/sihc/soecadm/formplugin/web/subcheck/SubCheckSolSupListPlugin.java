/*
 * Backs the list of soecadm_solicitsup records by passing packaging, post-operation and
 * before-open-bill events to the shared ISubCheckCommonList defaults. It gives those defaults this
 * list's entity number, view, and operation key and popup name, both taken from
 * SubCheckAreaEnum.SOLVER. After any child form closes, the list refreshes itself.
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

/**
 * @Description:征求意见函信息管理列表插件
 */
public final class SubCheckSolSupListPlugin extends HRCoreBaseBillList implements ISubCheckCommonList {

    private static final Log log = LogFactory.getLog(SubCheckSolSupListPlugin.class);

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Runs after the base packaging, so the shared step works on the value the base class
        // already prepared.
        setConobssplice(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        doAfterDoOperation(afterDoOperationEventArgs,this);
    }

    @Override
    public String getOpKey() {
        // Key and name both come from SOLVER, which keeps them paired.
        return SubCheckAreaEnum.SOLVER.getAreaKey();
    }

    @Override
    public String getPopName() {
        return SubCheckAreaEnum.SOLVER.getAreaName();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Reloads rows so changes made in the closed form show up.
        this.getView().invokeOperation("refresh");
    }

    @Override
    public IListView getListView() {
        // The cast fails if this plugin is bound to a view that is not a list.
        return (IListView) getView();
    }

    @Override
    public String getEntityNum() {
        return "soecadm_solicitsup";
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        doBeforeShowBill(e);
    }
}
