/*
 * Runs the same termination flow as the list plugin, but from a single bill's edit form. It has no
 * selection check and passes no id to the "soecadm_termination" dialog. Once the dialog closes
 * with data, it takes the record id from this form's own "id" field. It then sets
 * "terminationexplain" from the returned "plain" text and runs "doappremtermination".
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

public final class AppTerminationEditPlugin extends AbstractFormPlugin {
    /**
     * Shared by all instances and fetched once when the class loads; used to reload the bill when
     * the dialog closes.
     */
    private static final AppRemRegQueryService QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if(HRStringUtils.equals("appremtermination",operateKey)){
            if(args.getOperationResult().isSuccess()){
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soecadm_termination");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // This action id must match the one checked in closedCallBack for the close to be
                // handled.
                showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_termination"));
                // Unlike the list plugin, no custom "id" parameter is set, because the id comes
                // from this form's model when the dialog closes.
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
            // A null result means the dialog was closed without confirming, so nothing is
            // executed.
            if(returnData==null){
                return;
            }
            // The bill is reloaded from storage by this form's "id" value, so unsaved edits on the
            // form are not part of the executed object.
            DynamicObject appRemReg=QUERY_SERVICE.getAppRemReg((Long)this.getModel().getValue("id"));
            appRemReg.set("terminationexplain",returnData.get("plain"));

            DynamicObjectCollection entryEntity = appRemReg.getDynamicObjectCollection("authorityentry");
            OperateOption operateOption = OperateOption.create();
            // 第一行就没任免授权组织，不传值进去，跳权限检查
            if(entryEntity==null||entryEntity.size()==0||entryEntity.get(0).get("authorg")==null){
                operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            }
            OperationResult  result = OperationServiceHelper.executeOperate("doappremtermination", "soecadm_appremreg", new DynamicObject[]{appRemReg}, operateOption);
            if(result.isSuccess()){
                // This reuses the resource key defined for AppRemTerminationPlugin, so both
                // plugins show the same text.
                this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "AppRemTerminationPlugin_1", "sihc-soecadm-formplugin", new Object[]{}));
                // Refreshes this form so it reflects the terminated state.
                this.getView().invokeOperation("refresh");
            }else {
                this.getView().showOperationResult(result);
            }
        }
    }
}
