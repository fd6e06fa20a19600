/*
 * Runs the list's termination action in three steps that share the "soecadm_termination" action
 * id. Before the "appremtermination" operation it cancels the operation when more than one row is
 * selected. After that operation succeeds it opens the "soecadm_termination" dialog as a modal,
 * passing the focused row's key as "id". When the dialog closes with data, it reloads that record
 * and copies the returned "plain" text into "terminationexplain". It then runs
 * "doappremtermination" on "soecadm_appremreg", and either reports success and refreshes the list
 * or shows the failed result.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * 任免登记列表终止操作插件
 */
public final class AppRemTerminationPlugin extends HRCoreBaseList implements AppRemRegConstants{
    /**
     * Shared by all instances and fetched once when the class loads; closedCallBack uses it to
     * reload the record the dialog returns.
     */
    private static final AppRemRegQueryService QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if(HRStringUtils.equals("appremtermination",operateKey)){
            // Only more than one selected row cancels; zero or one row lets the operation proceed.
            if(args.getListSelectedData().size()>1){
                // The %s placeholder is filled with the operation's display name.
                this.getView().showErrorNotification(ResManager.loadKDString("只能选择一条数据%s。", "AppRemTerminationPlugin_0", "sihc-soecadm-formplugin", new Object[]{formOperate.getOperateName()}));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if(HRStringUtils.equals("appremtermination",operateKey)){
            if(args.getOperationResult().isSuccess()){
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soecadm_termination");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // closedCallBack later reads "id" from the dialog's return data and casts it to
                // Long, so the dialog is expected to hand this key back.
                showParameter.setCustomParam("id",getFocusRowPkId());
                // This action id must equal the string closedCallBack compares against, or the
                // close event is ignored.
                showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_termination"));
                getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(HRStringUtils.equals(actionId,"soecadm_termination")){
            Map<String,Object> returnData=(Map<String,Object>)closedCallBackEvent.getReturnData();
            // Null return data means the dialog closed without returning anything, so nothing is
            // saved.
            if(returnData==null){
                return;
            }
            // The record is reloaded by the id the dialog returned, not by the list's current
            // focus.
            DynamicObject appRemReg=QUERY_SERVICE.getAppRemReg((Long)returnData.get("id"));
            appRemReg.set("terminationexplain",returnData.get("plain"));

            DynamicObjectCollection entryEntity = appRemReg.getDynamicObjectCollection("authorityentry");
            OperateOption operateOption = OperateOption.create();
            // 第一行就没任免授权组织，不传值进去，跳权限检查
            if(entryEntity==null||entryEntity.size()==0||entryEntity.get(0).get("authorg")==null){
                operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            }
            OperationResult result=OperationServiceHelper.executeOperate("doappremtermination","soecadm_appremreg",new DynamicObject[]{appRemReg},operateOption);
            if(result.isSuccess()){
                this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "AppRemTerminationPlugin_1", "sihc-soecadm-formplugin", new Object[]{}));
                // The list is refreshed so the terminated record shows its new state.
                this.getView().invokeOperation("refresh");
            }else {
                this.getView().showOperationResult(result);
            }


        }
    }
}
