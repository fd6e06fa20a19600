/*
 * Drives the appointment/removal registration form through its presubmit, save, submit,
 * attachment-download and transfer-confirmation buttons by hooking the operation events, a
 * dialog-close callback and form closing. Presubmit validates the bill, marks the ispersubmit
 * field and invokes save. After a successful presubmit it builds mapping relations and either
 * submits directly or shows a flow confirmation whose "flowflag" callback submits or deletes the
 * bill's data. Save and presubmit share state through the ispersubmit field and the "perisnull"
 * page-cache flag. A successful submit generates affairs bills from the registration, saves them
 * and submits them.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.extpoint.IAuthOrgCollectExtPlugin;
import kd.sdk.sihc.soecadm.business.internal.ActivityGroupInsSupport;
import kd.sdk.sihc.soecadm.business.internal.AuthOrgCollectExtSupport;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.application.service.appremreg.AppRemRegApplicationService;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegOperateService;
import kd.sihc.soecadm.business.domain.personnelaffairs.AppRemAffairsService;
import kd.sihc.soecadm.business.domain.personnelaffairs.dto.AppRemAffairs;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.enums.activity.ActivityBillIdentifyingEnum;
import kd.sihc.soecadm.common.enums.appremreg.AppRemStatusEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>
 * 任免登记单按钮事件。
 * </p>
 */
public final class AppRemRegButtonPlugin extends AbstractFormPlugin implements AppRemRegConstants {
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(AppRemRegButtonPlugin.class);
    /**
     * 表单服务
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);
    /**
     * 活动组共用接口
     */
    private static final ActivityGroupInsSupport activityGroupInsCommonService = ServiceFactory.getService(ActivityGroupInsSupport.class);
    /**
     * 流程外部接口
     */
    private static final WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
    /**
     * 应用层
     */
    private static final AppRemRegApplicationService APP_REM_REG_APPLICATION_SERVICE = ServiceFactory.getService(AppRemRegApplicationService.class);
    /**
     * 查询层
     */
    private static final AppRemRegQueryService APP_REM_REG_QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);
    /**
     * 操作服务接口
     */
    private static final AppRemRegOperateService APP_REM_REG_OPERATE_SERVICE = ServiceFactory.getService(AppRemRegOperateService.class);
    /**
     * 不需要变更的字段
     */
    private static final String[] UN_CHANGED_PROPS = {"hrperson", "depemp"};
    /**
     * 不需要变更的字段
     */
    private static final String[] UN_CHANGED_TEXT = {"apositionname", "rpositionname"};


    /**
     * Routes by operate key; returns early when an earlier plugin already cancelled, so no branch
     * runs on a cancelled operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取点击按钮的标识
        String operateKey = formOperate.getOperateKey();
        //如果事件入参已被取消，则不执行任何处理
        if (args.isCancel()) {
            return;
        }
        // beforeDoPreSubmit returns true only when it has already cancelled the event; otherwise
        // it has already invoked save before the checks below run.
        if ("presubmit".equals(operateKey)) {
            if (this.beforeDoPreSubmit(args)) {
                return;
            }
            //预提交时校验人员是否离职
            DynamicObject employee = this.getModel().getDataEntity().getDynamicObject("employee");
            // A null employee skips the leave check entirely, so bills without a selected employee
            // reach only the cache check.
            if (employee != null) {
                long employeeId = employee.getLong("id");
                if (this.checkLeavePerson(employeeId)) {
                    args.setCancel(true);
                    return;
                }
            }
            // The save invoked from beforeDoPreSubmit puts "1" here when its person check fails or
            // when the save itself fails, and this check then cancels the presubmit.
            String perIsNull = this.getView().getPageCache().get("perisnull");
            // 保存时已提示“待任免人员”为空，则取消预提交
            if (StringUtils.isNotEmpty(perIsNull)) {
                // Cleared here, and by a successful save, so a later presubmit is not cancelled by
                // the same leftover flag.
                this.getView().getPageCache().put("perisnull", null);
                args.setCancel(true);
            }
        } else if ("save".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            Object isPerSubmit = dataEntity.get("ispersubmit");
            // An empty ispersubmit means a plain save; during a presubmit-triggered save
            // beforeDoPreSubmit has already generated the position names, so they are not rebuilt.
            if (isPerSubmit == null || StringUtils.isEmpty(isPerSubmit.toString())) {
                this.generateAppRemPosName(dataEntity);
            }
            // perIsNullCheck returns an empty string when the person data is complete, so only a
            // non-empty message blocks the save.
            String msgInfo = this.perIsNullCheck();
            if (StringUtils.isNotEmpty(msgInfo)) {
                this.getView().showTipNotification(msgInfo);
                //如果没指定待任免人员，将该标记记录到页面缓存中
                this.getView().getPageCache().put("perisnull", "1");
                args.setCancel(true);
                return;
            }
            // 设置授权组织
            this.setAuthOrgInfo(dataEntity);
            // 设置待任免人员
            APP_REM_REG_OPERATE_SERVICE.setAppRemPer(dataEntity);
        } else if ("submit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            //正式提交时校验是否离职
            DynamicObject employee = dataEntity.getDynamicObject("employee");
            if (employee != null) {
                long employeeId = employee.getLong("id");
                if (this.checkLeavePerson(employeeId)) {
                    args.setCancel(true);
                    return;
                }
            }
            // Set before the submit executes so the new status is part of the submitted data.
            this.getView().getModel().setValue("appremstatus", AppRemStatusEnum.APPREM_ONGOING.getKey());
            // A null isacrpersonnel is treated as "0", so movestatus is set to "A" only for an
            // explicit "1".
            String isAcrPer = this.getView().getModel().getDataEntity().get("isacrpersonnel") != null ?
                    this.getView().getModel().getDataEntity().getString("isacrpersonnel") : "0";
            if ("1".equals(isAcrPer)) {
                this.getView().getModel().setValue("movestatus", "A");
            }
            // 任免类型为1时，提交申请单前删除rentryentity分录
            String appRemType = (String) this.getView().getModel().getValue("appremtype");
            if ("1".equals(appRemType)) {
                this.getModel().deleteEntryData("rentryentity");
                this.getModel().setValue("rpositionname", null);
            }
        }
    }

    /**
     * Every branch requires the operation result to be successful, so failed operations trigger
     * only the save-failure handling.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals("presubmit", operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //清空预提交标记
            this.getModel().setValue("ispersubmit", null);
            //按任免类型建立映射关系
            DynamicObject appRemRegObj = this.getView().getModel().getDataEntity();
            long billId = appRemRegObj.getLong("id");
            String appRemType = (String) this.getView().getModel().getValue("appremtype");
            // Mapping by appremtype: "0" handles both the REM and APPT maps, "1" only APPT, "2"
            // only REM; any other value builds no mapping.
            if ("0".equals(appRemType)) {
                APP_REM_REG_OPERATE_SERVICE.mapRelHandle(appRemRegObj, MapNumEnum.REM_MAP.getCode());
                APP_REM_REG_OPERATE_SERVICE.mapRelHandle(appRemRegObj, MapNumEnum.APPT_MAP.getCode());
            } else if ("1".equals(appRemType)) {
                APP_REM_REG_OPERATE_SERVICE.mapRelHandle(appRemRegObj, MapNumEnum.APPT_MAP.getCode());
            } else if ("2".equals(appRemType)) {
                APP_REM_REG_OPERATE_SERVICE.mapRelHandle(appRemRegObj, MapNumEnum.REM_MAP.getCode());
            }
            // Loaded by bill id after the mapping calls, and used both by the flow check and, when
            // showFormBy is set, as the bills for activity generation.
            DynamicObject[] appRemInfos = APP_REM_REG_QUERY_SERVICE.getAppRemInfos(Long.valueOf(billId));
            /**
             * 流程校验
             */
            if (APP_REM_REG_OPERATE_SERVICE.flowCheck(billId, appRemInfos, this.getView())) {
                return;
            }
            // When the opener passed showFormBy, activity group instances are created with the
            // source id resolved from that code and submit runs without the confirmation dialog.
            String showFormBy = (String) this.getView().getFormShowParameter().getCustomParam("showFormBy");
            if (showFormBy != null) {
                List<DynamicObject> dynObjs = Arrays.stream(appRemInfos).collect(Collectors.toList());
                this.generateActivityHandle(dynObjs, ActivityBillIdentifyingEnum.getIdByCode(showFormBy));
                // 调用提交操作
                this.getView().invokeOperation("submit");
            } else {
                //弹出流程确认框，关闭后回调处理
                final CloseCallBack closeCallBack = new CloseCallBack(this, "flowflag");

                APP_REM_REG_FORM_SERVICE.showFlowConfirm(this.getView(), "billSubmit", billId, closeCallBack);
            }
        } else if (HRStringUtils.equals("save", operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // A non-empty ispersubmit here means this save was started by beforeDoPreSubmit, so
            // the success message is hidden and the flag reset.
            Object isPerSubmit = this.getModel().getDataEntity().get("ispersubmit");
            if (isPerSubmit != null && StringUtils.isNotEmpty(isPerSubmit.toString())) {
                //保存并预提交不展示保存成功提示
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                this.getModel().setValue("ispersubmit", null);
            }
            // Shown after every successful save, whether plain or presubmit-triggered.
            this.getView().setVisible(Boolean.TRUE, new String[]{"initiatelab", "billinfoflex"});
            // A saved bill has its person, so an earlier failed save no longer stops a presubmit.
            this.getView().getPageCache().remove("perisnull");
        } else if (HRStringUtils.equals("save", operateKey) && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //预提交时候先执行保存，如果保存失败，需要重置ispersubmit字段值为空
            Object isPerSubmit = this.getModel().getDataEntity().get("ispersubmit");
            if (isPerSubmit != null && StringUtils.isNotEmpty(isPerSubmit.toString())) {
                this.getModel().setValue("ispersubmit", null);
            }
            //保存失败，记录到页面缓存中
            this.getView().getPageCache().put("perisnull", "1");
        } else if (HRStringUtils.equals("submit", operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The data entity here reflects the appremstatus and movestatus values set in
            // beforeDoOperation before submit.
            DynamicObject appRemRegObj = this.getView().getModel().getDataEntity();
            // 取得来源
            String perSource = appRemRegObj.getString("persource");
            // 任免申请单提交前的处理
            APP_REM_REG_OPERATE_SERVICE.motionPreHandler(appRemRegObj);
            // For persource "1" the flow stops after the pre-handling and a refresh, so no affairs
            // bills are generated.
            if ("1".equals(perSource)) {
                this.getView().invokeOperation("refresh");
                return;
            }
            // Affairs objects are built from the registration, saved, then reloaded by the saved
            // ids so submitCrossValidAffair receives bills queried from storage rather than the
            // in-memory save results.
            List<AppRemAffairs> appRemAffairsList = APP_REM_REG_OPERATE_SERVICE.generateAppRemAffairs(appRemRegObj);
            AppRemAffairsService appremAffairsService = new AppRemAffairsService();
            DynamicObject[] bills = appremAffairsService.saveBills(appRemAffairsList);
            List<Long> affairsBillId = Arrays.stream(bills).map(affBill -> affBill.getLong("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", affairsBillId);
            DynamicObject[] appRemAffairsBills = appremAffairsService.queryBills(new QFilter[]{qFilter});
            appremAffairsService.submitCrossValidAffair(appRemAffairsBills);
            this.getView().invokeOperation("refresh");
        } else if ("attbchdl".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Opens the modal batch-download form for the current bill.
            openAttBchDLPage();
        } else if ("confirmtran".equals(operateKey)
                && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Long appRemRegId = this.getView().getModel().getDataEntity().getLong("id");
            // The confirmation page is shown with this plugin passed in; its close is handled by
            // the "soecadm_confirmtra" branch of closedCallBack.
            APP_REM_REG_FORM_SERVICE.showConfirmTraPage(this.getView(), appRemRegId, this);
        }
    }


    /**
     * Handles the flow confirmation opened after presubmit and the transfer confirmation page.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("flowflag".equals(key)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Empty return data means the confirmation was cancelled; the dirty state is cleared
            // and the mapping data and activity group instance for the bill are deleted.
            if (HRObjectUtils.isEmpty(returnData)) {
                this.getModel().setDataChanged(false);
                //提交时有弹框，弹框后选择取消，删除该单数据 & 删除活动组实例
                this.deleteAppRemAndGroupIns(this.getView().getModel().getDataEntity());
                return;
            }
            // The same two checks as in beforeDoPreSubmit run again; a true result from either
            // stops here without submitting.
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            //弹框后选择确定，执行提交前校验
            if (APP_REM_REG_OPERATE_SERVICE.mainSubmitCheck(dataEntity, this.getView())) {
                return;
            }
            // 任职资格校验
            if (APP_REM_REG_OPERATE_SERVICE.perCrossValidate(dataEntity, this.getView())) {
                return;
            }
            // Goes through the submit branch of beforeDoOperation, which still runs the leave
            // check and may cancel.
            this.getView().invokeOperation("submit");
        } else if ("soecadm_confirmtra".equals(key)
                && ObjectUtils.isNotEmpty(this.getView().getFormShowParameter().getCustomParam("confirmtran"))) {
            this.getView().showSuccessNotification(ResManager.loadKDString("确认调动成功。",
                    "ConfirmTraPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        }
    }


    /**
     * Keeps fields filled by code from counting as user edits when the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // 设置为true，这样可以让平台判断实体,没有字段变更就不会弹出'是否取消数据修改'弹框
        beforeClosedEvent.setSkipNoField(true);
        // 关闭界面时忽略这些字段的变更
        DynamicObject dyo = this.getModel().getDataEntity();
        for (String unChangedProp : UN_CHANGED_PROPS) {
            // Base-data fields are looked up by their "_id" property, e.g. "hrperson" becomes
            // "hrperson_id"; a property missing from the entity type is skipped.
            DynamicProperty baseDataProp = dyo.getDynamicObjectType().getProperty(unChangedProp + "_id");
            if (HRObjectUtils.isEmpty(baseDataProp)) {
                continue;
            }
            // Clearing the bizChanged flag by the property's ordinal removes the field from the
            // change set the platform checks on close.
            dyo.getDataEntityState().setBizChanged(baseDataProp.getOrdinal(), false);
        }

        // The text fields are looked up by plain name; these are the position names written by
        // generateAppRemPosName.
        for (String unChangedProp : UN_CHANGED_TEXT) {
            DynamicProperty baseDataProp = dyo.getDynamicObjectType().getProperty(unChangedProp);
            if (HRObjectUtils.isEmpty(baseDataProp)) {
                continue;
            }
            dyo.getDataEntityState().setBizChanged(baseDataProp.getOrdinal(), false);

        }
    }


    /**
     * Returns true after cancelling the event when a validation fails; returns false after setting
     * ispersubmit and invoking save.
     */
    private boolean beforeDoPreSubmit(BeforeDoOperationEventArgs args) {
        // 已保存过的单据先删除任免信息和活动组实例
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        // Only a bill with a non-zero id has stored data to delete; a new bill skips this.
        if (dataEntity.get("id") != null && dataEntity.getLong("id") != 0) {
            this.deleteAppRemAndGroupIns(dataEntity);
        }
        // Names are generated before validation and save so both see the current apositionname and
        // rpositionname.
        this.generateAppRemPosName(dataEntity);
        /**
         * 正式提交前校验
         */
        if (APP_REM_REG_OPERATE_SERVICE.mainSubmitCheck(dataEntity, this.getView())) {
            args.setCancel(true);
            return true;
        }
        /**
         * 任职资格校验
         */
        if (APP_REM_REG_OPERATE_SERVICE.perCrossValidate(dataEntity, this.getView())) {
            args.setCancel(true);
            return true;
        }
        // For appremmethod "0", row 0 gets the full-time post type and main-post flag "1" when a
        // removal row is a main, removed, full-time post, and both are cleared otherwise; other
        // methods leave row 0 unchanged.
        String appremMethod = (String) this.getModel().getValue("appremmethod");
        if ("0".equals(appremMethod) && rEntryEntityContainsMainRem()) {
            // 免职分录中含全职主职岗位时，首行任职岗位默认为全职主职
            this.getModel().setValue("apostype", AppRemAffairsConstants.POSTYPE_FULLTIME_ID, 0);
            this.getModel().setValue("isamainpost", "1", 0);
        } else if ("0".equals(appremMethod)) {
            this.getModel().setValue("apostype", null, 0);
            this.getModel().setValue("isamainpost", null, 0);
        }
        // Marks the following save as presubmit-triggered; the save branches of both operation
        // events read and clear this value.
        this.getModel().setValue("ispersubmit", "1");
        // 预提校验完成后，只做保存
        this.getView().invokeOperation("save");
        return false;
    }

    /**
     * Fills the position-name text fields by appremtype: "0" fills both, "1" fills apositionname
     * and clears rpositionname, "2" fills rpositionname and clears apositionname; a null or empty
     * type fills only apositionname.
     */
    private void generateAppRemPosName(DynamicObject dataEntity) {
        String appRemType = dataEntity.getString("appremtype");
        //任免类型为2时，不生成任免前职务信息
        if (!"2".equals(appRemType)) {
            // 任免前岗位职务信息
            String aPositionNameStr = APP_REM_REG_FORM_SERVICE.generatePositionName(dataEntity, "aentryentity");
            // When the service yields no name, the cadre category name from the first aentryentity
            // row is used; with no rows or no category the value stays empty.
            if (HRStringUtils.isEmpty(aPositionNameStr)) {
                //任免前职务取当前岗位中的干部分类
                DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("aentryentity");
                if (collection != null && !collection.isEmpty()) {
                    DynamicObject positionEntry = collection.get(0);
                    DynamicObject cadreCategory = positionEntry.getDynamicObject("acadrecategory");
                    if (cadreCategory != null) {
                        aPositionNameStr = cadreCategory.getString("name");
                    }
                }
            }
            this.getModel().setValue("apositionname", aPositionNameStr);
            if ("1".equals(appRemType)) {
                this.getModel().setValue("rpositionname", null);
            }
        }
        // The empty check keeps a null type out of this branch even though it passes the "not 2"
        // test above.
        if (!HRStringUtils.isEmpty(appRemType) && !"1".equals(appRemType)) {
            //任免后岗位职务信息
            String rPositionName = APP_REM_REG_FORM_SERVICE.generatePositionName(dataEntity, "rentryentity");
            this.getModel().setValue("rpositionname", rPositionName);

            if ("2".equals(appRemType)) {
                this.getModel().setValue("apositionname", null);
            }
        }
    }


    /**
     * 生成活动信息
     *
     * @param appDisExamples    变动申请集合
     * @param souActivityId     来源标记
     */
    private void generateActivityHandle(List<DynamicObject> appDisExamples, Long souActivityId) {
        for (DynamicObject appDisExample : appDisExamples) {
            long billId = appDisExample.getLong("id");
            DynamicObject activityInstance = activityGroupInsCommonService.queryActivityGroupInsById(billId);
            if (HRObjectUtils.isEmpty(activityInstance)) {
                Map<String, Object> resultMap = workFlowExternalService.getActivitySchemeFromWorkflowWithCache(appDisExample,
                        "id,actschemeentry.activity,actinfo.actbizobj,actinfo.sla");
                long schemeId = ((DynamicObject) resultMap.get("data")).getLong("id");
                activityGroupInsCommonService.generateActivityGroupIns(billId, schemeId, appDisExample, souActivityId);
            }
        }
    }


    /**
     * Removes the registration's stored info and its activity group instance, both keyed by the
     * same bill id.
     */
    private void deleteAppRemAndGroupIns(DynamicObject dataEntity) {
        // 取得id
        Long appRemRegId = dataEntity.getLong("id");
        // 删除变动申请对应的业务
        APP_REM_REG_APPLICATION_SERVICE.deleteAppRemInfo(appRemRegId);
        // 删除变动申请对应的活动实例
        activityGroupInsCommonService.deleteActivityGroupInsById(appRemRegId);
    }

    /**
     * Returns true, after showing an error, only when the employee is not on the job;
     * supplementary-record bills always return false without a lookup.
     */
    private boolean checkLeavePerson(Long employeeId) {
        boolean onJobByEmployeeId;
        //补录的申请不需要校验是否离职
        boolean isAddRecord = (Boolean) this.getModel().getValue("isaddrecord");
        if (isAddRecord) {
            return false;
        }
        IEmployeeWrapperService employServiceInstance = IEmployeeWrapperService.getInstance();
        onJobByEmployeeId = employServiceInstance.isOnJobByEmployeeId(employeeId);
        if (!onJobByEmployeeId) {
            this.getView().showErrorNotification(ResManager.loadKDString("该人员已离职,无法提交任免登记。", "AppRemRegButtonPlugin_16", "sihc-soecadm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string when complete; persource "0" requires employee, and any other value,
     * null included, requires outpername and telephone, with a message naming whichever of the two
     * is missing.
     */
    private String perIsNullCheck() {
        String msgInfo = "";
        String perSource = (String) this.getView().getModel().getValue("persource");
        if ("0".equals(perSource)) {
            Object employee = this.getModel().getDataEntity().get("employee");
            if (employee == null) {
                msgInfo = ResManager.loadKDString("请选择“待任免人员”。", "AppRemRegButtonPlugin_9", "sihc-soecadm-formplugin", new Object[0]);
                return msgInfo;
            }
        } else {
            String outName = this.getModel().getDataEntity().getString("outpername");
            String telePhone = this.getModel().getDataEntity().getString("telephone");
            if (StringUtils.isEmpty(outName) && StringUtils.isEmpty(telePhone)) {
                msgInfo = ResManager.loadKDString("请按要求填写\"待任免人员\"、\"手机号\"。", "AppRemRegButtonPlugin_12", "sihc-soecadm-formplugin", new Object[0]);
                return msgInfo;
            } else if (StringUtils.isEmpty(outName)) {
                msgInfo = ResManager.loadKDString("请按要求填写\"待任免人员\"。", "AppRemRegButtonPlugin_13", "sihc-soecadm-formplugin", new Object[0]);
                return msgInfo;
            } else if (StringUtils.isEmpty(telePhone)) {
                msgInfo = ResManager.loadKDString("请按要求填写\"手机号\"。", "AppRemRegButtonPlugin_14", "sihc-soecadm-formplugin", new Object[0]);
                return msgInfo;
            }
        }
        return msgInfo;
    }


    /**
     * 保存时设置授权组织
     *
     * @param dataEntity 数据实体
     */
    private void setAuthOrgInfo(DynamicObject dataEntity) {
        this.getView().getModel().deleteEntryData("authorityentry");
        Set<Long> appRemRegAuthOrg = getAppRemRegAuthOrgs(dataEntity);
        if (CollectionUtils.isEmpty(appRemRegAuthOrg)) {
            return;
        }
        // One row is created per organization and filled by index, e.g. the set {101, 205} gives
        // two rows with authorg 101 in row 0 and 205 in row 1.
        List<Long> authOrg = new ArrayList<>(appRemRegAuthOrg.size());
        authOrg.addAll(appRemRegAuthOrg);
        if (!authOrg.isEmpty()) {
            this.getView().getModel().batchCreateNewEntryRow("authorityentry", authOrg.size());
            for (int tag = 0; tag < authOrg.size(); tag++) {
                this.getView().getModel().setValue("authorg", authOrg.get(tag), tag);
            }
        }
    }


    /**
     * 获取授权组织扩展点接口返回的授权组织集合
     *
     * @param appRemReg 任免申请单
     * @return 返回授权组织
     */
    private Set<Long> getAppRemRegAuthOrgs(DynamicObject appRemReg) {
        PluginProxy<IAuthOrgCollectExtPlugin> pluginProxy = PluginProxy.create(new AuthOrgCollectExtSupport(), IAuthOrgCollectExtPlugin.class,
                "kd.sdk.sihc.soecadm.business.extpoint.IAuthOrgCollectExtPlugin#beforeSaveAppRemRegGetAuthOrgs", null);
        List<Set<Long>> orgs = pluginProxy.callReplaceIfPresent(service -> service.beforeSaveAppRemRegGetAuthOrgs(appRemReg));
        if (!CollectionUtils.isEmpty(orgs)) {
            return orgs.get(0);
        }
        return Collections.emptySet();
    }

    /**
     * True only for appremtype "0" when some rentryentity row has isrmainpost "1", isremjob "1"
     * and the full-time post type.
     */
    private boolean rEntryEntityContainsMainRem() {
        DynamicObjectCollection rEntryEntity = this.getModel().getEntryEntity("rentryentity");
        String appRemType = (String) this.getView().getModel().getValue("appremtype");
        if (!"0".equals(appRemType)) {
            return false;
        }
        for (DynamicObject entry : rEntryEntity) {
            String isrMainpost = entry.getString("isrmainpost");
            String isRemJob = entry.getString("isremjob");
            // rpostype may hold a raw Long or a referenced object, so the id is read directly or
            // through "rpostype.id".
            long rPosTypeId = (entry.get("rpostype") instanceof Long) ? (Long) entry.get("rpostype") : entry.getLong("rpostype.id");
            if ("1".equals(isrMainpost) && "1".equals(isRemJob)
                    && AppRemAffairsConstants.POSTYPE_FULLTIME_ID.equals(rPosTypeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the batch-download form modally, passing the current bill id as appremregids.
     */
    private void openAttBchDLPage() {
        //创建表单显示参数
        FormShowParameter fs = new FormShowParameter();
        //设置要打开的表单标识
        fs.setFormId("soecadm_attbchdl_fm");
        fs.getOpenStyle().setShowType(ShowType.Modal);
        fs.setCaption(ResManager.loadKDString("附件批量下载", "AppRemRegAttBchDownPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
        fs.setCustomParam("appremregids", this.getModel().getDataEntity().getLong("id"));
        this.getView().showForm(fs);
    }
}
