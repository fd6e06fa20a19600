/*
 * Drives the motion preparation bill form: it checks license counts for new bills, rebuilds two
 * card panels from the card entries, and restricts the F7 lookups for appointment types and reason
 * groups. It validates save and presubmit, then chains them. A successful presubmit invokes save,
 * then either opens a submit confirmation page or invokes submit and dispatches a push-down task.
 * Selections returned from the position, job, cadre category and cadre dialogs come back through
 * closedCallBack as cards or person entry rows. Shared state lives in page cache keys
 * (cache_child_view, cache_meet_child_view, cache_meet_cancel) and in option variables that mark a
 * save or submit the plugin invoked itself.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.enums.cert.HRCertPromptInfoTypeEnum;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.domain.pre.PreDomainService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.task.motion.MotionPushDownTask;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;
import kd.sihc.soecadm.common.enums.appremreg.MotionTypeEnum;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;

/**
 * @Description: 动议预备表插件
 */
public final class MotionPreFormPlugin extends AbstractFormPlugin implements MotionPreConstants, BeforeF7SelectListener {
    /**
     * Logger used to trace the presubmit push-down path and the authorized organizations found
     * when the position lookup opens.
     */
    private static final Log LOG = LogFactory.getLog(MotionPreFormPlugin.class);
    /**
     * Key of the panel that holds the cards of the soecadm_motionpjcard entry; the meeting panel
     * key below is always passed alongside it so the service can place cards in both panels.
     */
    private static final String DYN_PJ_FLEX_PANELAP = "dynpjflexpanelap";
    private static final String DYN_MEET_FLEX_PANELAP = "mdynpjflexpanelap";
    /**
     * Option variable names the plugin sets when it invokes save or submit itself;
     * afterDoOperation checks them to tell those chained operations apart from ones the user
     * started.
     */
    private static final String FLAG_SAVE_VARIABLE_KEY = "saveVariableKey";
    private static final String FLAG_SUBMIT_VARIABLE_KEY = "submitVariableKey";

    /**
     * Both services are fetched once when the class loads and are shared by every form instance
     * that uses this plugin.
     */
    private static final MotionPushDownTask MOTION_PUSH_DOWN_TASK = ServiceFactory.getService(MotionPushDownTask.class);
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);
    /**
     * 岗位查询服务
     */
    private static final HRBaseServiceHelper SERVICE_POSITIONHR = new HRBaseServiceHelper("hbpm_positionhrf7");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these controls reach click(); the four basedata fields below send their F7
        // opens through beforeF7Select on this plugin.
        this.addClickListeners("btnadd", "addposition", "addstposition", "addjob");
        BasedataEdit appointType = this.getView().getControl("rappointtype");
        appointType.addBeforeF7SelectListener(this);
        BasedataEdit mAppointType = this.getView().getControl("mrappointtype");
        mAppointType.addBeforeF7SelectListener(this);
        BasedataEdit reasonGroup = this.getView().getControl("rapptreasongroup");
        reasonGroup.addBeforeF7SelectListener(this);
        BasedataEdit mReasonGroup = this.getView().getControl("mrapptreasongroup");
        mReasonGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        // Only new bills get the "new motion" caption; other statuses keep the caption the form
        // already has.
        if (formShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            formShowParameter.setCaption(ResManager.loadKDString("新增动议",
                    "MotionPreFormPlugin_0", "sihc-soecadm-formplugin",
                    new Object[]{}));
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        Object source = eventObject.getSource();
        // Only the exact string "true" in this context variable counts. In that case all child
        // cards and both cached child-view keys are dropped, so the new data starts with empty
        // card panels.
        Object isChangingMainOrg = ((BillModel) source).getContextVariable("isChangingMainOrg");
        if ("true".equals(isChangingMainOrg)) {
            MOTIONPRE_SERVICE.deleteAllChildCard(this.getView());
            this.getPageCache().remove("cache_child_view");
            this.getPageCache().remove("cache_meet_child_view");
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 新增时校验许可数量并提示
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            SIHCCertApplicationServiceImpl cert = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(SIHCCertApplicationServiceImpl.class);
            CertResDTO<String> certResDTO = cert.verifyCertCount(appId,this.getView().getEntityId());
            final Boolean success = certResDTO.getSuccess();
            // The prompt form is shown only when the check succeeded and the result is not the
            // NORMAL name. Loading still goes on behind the prompt, so this never blocks the form.
            if(success && !HRCertPromptInfoTypeEnum.NORMAL.getName().equals(certResDTO.getResult())){
                // 显示许可数量提示界面
                FormShowParameter showParameter = CertPromptUtil.getCertCountFormShowParameter(certResDTO.getResult());
                this.getView().showForm(showParameter);
            }
        }

        // The caller passes openSource "openSourceView" to get a read-only form; any other value
        // or no value leaves it editable.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("openSource");
        if("openSourceView".equals(customParam)){
            // 如果是查看，设置表单为只读
            MOTIONPRE_SERVICE.initViewModeForm(this.getView());
        }
        // The meeting panel's visibility follows the ismotionmeet field each time data is bound.
        boolean isMotionMeet = (boolean) this.getModel().getValue("ismotionmeet");
        this.getView().setVisible(isMotionMeet, "flexmotionmeet");
        MOTIONPRE_SERVICE.setTimeLable(this.getView());
        // Existing cards are removed first. Each card entry is then rendered into its own panel,
        // with its own page cache key, so a rebind redraws the cards from the entry rows.
        MOTIONPRE_SERVICE.deleteAllChildCard(this.getView());
        DynamicObjectCollection entryMotionPJCard = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                "soecadm_motionpjcard");
        MOTIONPRE_SERVICE.initFlexFormShow(this.getView(), entryMotionPJCard, MotionPreFormPlugin.DYN_PJ_FLEX_PANELAP,
                "soecadm_motionpjcard", "cache_child_view");

        DynamicObjectCollection entryMMotionPJCard = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                "soecadm_motmeetpjcard");
        MOTIONPRE_SERVICE.initFlexFormShow(this.getView(), entryMMotionPJCard, MotionPreFormPlugin.DYN_MEET_FLEX_PANELAP,
                "soecadm_motmeetpjcard", "cache_meet_child_view");

        //设置任免人员与任免信息关联关系
        MOTIONPRE_SERVICE.setRemAppRemRel(this.getModel().getDataEntity(true));

        // 数据加载完成后将关联字段设置为已变更
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), "appremrel", "mappremrel",
                "empposrel", "mempposrel");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name picks the filter. Both appointment type fields, r-prefixed and
        // mr-prefixed, get the same filter from the query service with argument "2", and both
        // reason group fields get theirs likewise. Any other field opens unfiltered.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("rappointtype".equals(name)||"mrappointtype".equals(name)){
            AppointTypeQueryService appointTypeQueryService =ServiceFactory.getService(AppointTypeQueryService.class);
            QFilter appremTypeFilter = appointTypeQueryService.getAppointTypeFilter("2");
            beforeF7SelectEvent.addCustomQFilter(appremTypeFilter);
        }else if ("rapptreasongroup".equals(name)||"mrapptreasongroup".equals(name)){
            ApptReasonGroupQueryService apptReasonGroupQueryService =ServiceFactory.getService(ApptReasonGroupQueryService.class);
            QFilter reasonGroupFilter = apptReasonGroupQueryService.getApptReasonGroupFilter("2");
            beforeF7SelectEvent.addCustomQFilter(reasonGroupFilter);
        }
    }


    /**
     * 界面操作前监听事件
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation handled here arrives as a FormOperate; its key chooses the branch below.
        FormOperate formOperate = (FormOperate) args.getSource();
        final String key = formOperate.getOperateKey();
        // 保存提交校验操作人和单据状态是否已变更
        if (HRStringUtils.equals(key, "save") || HRStringUtils.equals(key, "presubmit")) {
            String checkResult = MOTIONPRE_SERVICE.checkModifierAndStatusWhenSaveOrSubmit(this.getView(), formOperate);
            if (!HRStringUtils.isEmpty(checkResult)) {
                this.getView().showTipNotification(checkResult);
                args.setCancel(true);
                return;
            }

            // 保存、提交前初始化分录数据
            MOTIONPRE_SERVICE.initEntryDataBeforeSave(this.getView());

            // Only presubmit runs the mandatory-field check; a plain save can store an incomplete
            // bill.
            if (HRStringUtils.equals(key, "presubmit")) {
                // 提交校验必录字段
                String mustInputCheck = MOTIONPRE_SERVICE.mustInputCheck(this.getView());
                if (!HRStringUtils.isEmpty(mustInputCheck)) {
                    this.getView().showTipNotification(mustInputCheck);
                    args.setCancel(true);
                    return;
                }

                // 动议提交校验
                String submitCheck = MOTIONPRE_SERVICE.motionSubmitCheck(this.getView());
                // A failed submit check cancels the operation and shows its message to the user.
                if (!HRStringUtils.isEmpty(submitCheck)) {
                    this.getView().showTipNotification(submitCheck);
                    args.setCancel(true);
                    return;
                }
            }

            // 保存、提交前设置单据处理环节状态
            MOTIONPRE_SERVICE.setProcessStatusBeforeSaveOrSubmit(this.getModel().getDataEntity(true), "soecadm_motionpre");
        } else if (HRStringUtils.equals(key, "addrperson")) {

            // 判断是否使用干部档案，如果使用干部档案，则用干部档案的F7
            if (MOTIONPRE_SERVICE.isUseCadreFile(this.getView())) {
                // When the cadre file is in use, the cadre lookup opens, and its result returns
                // through closecallback_employee. The operation itself is not cancelled here.
                openHrpiCadreF7("addrperson");
            }
        } else if (HRStringUtils.equals(key, "meetaddrperson")) {

            // 判断是否使用干部档案，如果使用干部档案，则用干部档案的F7
            if (MOTIONPRE_SERVICE.isUseCadreFile(this.getView())) {
                // Same as above for the meeting person entry; the result returns through
                // closecallback_meet_employee.
                openHrpiCadreF7("meetaddrperson");
            }

        } else if (HRStringUtils.equals(key, "batchfill") || HRStringUtils.equals(key, "mbatchfill")) {
            // 打开批量填充界面
            MOTIONPRE_SERVICE.openBatchFillPage(this.getView(), args, key);
        } else if ("save_rec".equals(key)) {
            // save_rec skips the modifier, status and mandatory checks. It only prepares entry
            // data and handles attachments before the save runs.
            MOTIONPRE_SERVICE.initEntryDataBeforeSave(this.getView());
            // 处理附件
            PreDomainService.attachHandle(this.getModel().getDataEntity(true));
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing operation result is treated as a failure, so none of the success branches
        // below run.
        boolean resultTrue = operationResult != null ? operationResult.isSuccess() : false;
        // A successful presubmit invokes save with the save flag set, so the save branch hides its
        // own success message. If that save fails, nothing more happens and the bill is not
        // submitted.
        if (HRStringUtils.equals(operateKey, "presubmit") && resultTrue) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(MotionPreFormPlugin.FLAG_SAVE_VARIABLE_KEY, "1");
            OperationResult saveResult = this.getView().invokeOperation("save", operateOption);
            if (saveResult != null && !saveResult.isSuccess()){
                return;
            }
            // 动议类型为1时打开提交确认页面
            if ("1".equals(this.getModel().getValue("motiontype"))) {
                boolean showAppRemRegOption = MOTIONPRE_SERVICE.isNeedShowAppRemRegOption(this.getView());
                MOTIONPRE_SERVICE.openMotSubcomPage(this.getView(),
                        new CloseCallBack(this, "closecallback_motsubcom"), showAppRemRegOption);
                MOTIONPRE_SERVICE.queryAndSaveProcessAfterSaveOrSubmit(this.getModel().getDataEntity(true),
                        "soecadm_motionpre");
            } else { // 否则直接提交并下推
                // For any other motion type, submit is invoked with the submit flag, and once it
                // succeeds the push-down rule task for REM_MOT_APPREM_MAP is dispatched on the
                // current data entity.
                OperateOption operateSubmitOption = OperateOption.create();
                operateSubmitOption.setVariableValue(MotionPreFormPlugin.FLAG_SUBMIT_VARIABLE_KEY, "1");
                OperationResult submitResult = this.getView().invokeOperation("submit", operateSubmitOption);
                if (submitResult != null && !submitResult.isSuccess()) {
                    return;
                }
                LOG.info("afterDoOperation presubmit pushDownWhenRemSubmit");
                MOTION_PUSH_DOWN_TASK.dispatchRuleTask(MapNumEnum.REM_MOT_APPREM_MAP.getCode(),
                        null, this.getView().getModel().getDataEntity(true));
            }
        } else if (HRStringUtils.equals(operateKey, "save") && resultTrue) {
            // The save flag is present only on the save that the presubmit branch invokes. For
            // that save the platform's success message is hidden, but attachments, process
            // information and the refresh still run.
            boolean containsVariable= ((Save)afterDoOperationEventArgs.getSource()).getOption().containsVariable(MotionPreFormPlugin.FLAG_SAVE_VARIABLE_KEY);
            if (containsVariable){
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
            }
            // 处理附件
            PreDomainService.attachHandle(this.getModel().getDataEntity(true));
            // 保存成功后查询并保存流程信息
            MOTIONPRE_SERVICE.queryAndSaveProcessAfterSaveOrSubmit(this.getModel().getDataEntity(true),
                    "soecadm_motionpre");
            // 保存后重新加载数据
            this.getView().invokeOperation("refresh");
        } else if (HRStringUtils.equals(operateKey, "submit") && resultTrue) {
            // The submit flag marks a submit chained from presubmit. For it, success is announced
            // on the main view, the main view is refreshed and this form closes. Process
            // information is saved for every successful submit.
            boolean containsVariable= ((Submit)afterDoOperationEventArgs.getSource()).getOption().containsVariable(MotionPreFormPlugin.FLAG_SUBMIT_VARIABLE_KEY);
            if (containsVariable){
                this.getView().getMainView().showSuccessNotification(ResManager.loadKDString("提交成功。", "MotionPreFormPlugin_2",
                        "sihc-soecadm-formplugin", new Object[] {}));
                // 刷新主界面并关闭当前单据
                this.getView().sendFormAction(this.getView().getMainView());
                this.getView().close();
            }
            // 提交成功后查询并保存流程信息
            MOTIONPRE_SERVICE.queryAndSaveProcessAfterSaveOrSubmit(this.getModel().getDataEntity(true),
                    "soecadm_motionpre");
        } else if ("save_rec".equals(operateKey)) {
            // 保存后重新加载数据
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // btnadd opens the cadre category lookup, addposition the position lookup and addjob the
        // job lookup; any other key does nothing.
        if ("btnadd".equals(key)) {
            // 选择干部类别
            openCadrecategoryF7();
        } else if ("addposition".equals(key)) {
            // 选择岗位
            openPositionF7();
        } else if ("addjob".equals(key)) {
            // 选择职务
            openJobF7();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // Both person entries are read up front because the appointment type and reason group
        // cases copy values from one into the other.
        DynamicObjectCollection rEntryEntity = this.getModel().getEntryEntity("motionrentry");
        DynamicObjectCollection mREntryEntity = this.getModel().getEntryEntity("mmotionrentry");
        switch (name) {
            case "motiontype":
            case "motionmethod":
                // Clearing happens only when there was an old value, so setting the type or method
                // for the first time on a new bill clears nothing.
                if (!HRStringUtils.isEmpty((String) args.getChangeSet()[0].getOldValue())) {
                    // 变更动议类型或动议方式时清空相关数据
                    MOTIONPRE_SERVICE.dataChangedClearFields(this.getView(), name);
                }
                break;
            case "participant": // 动议会议参会人
                // More than 100 participants shows a tip and restores the previous set. For
                // example, choosing 101 reverts the field, while 100 or a cleared (null) value is
                // kept.
                boolean isMore = args.getChangeSet()[0].getNewValue() != null
                        &&(((DynamicObjectCollection) args.getChangeSet()[0].getNewValue()).size() > 100);
                if (isMore) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("最多可选择%s位参会人。", "MotionPreFormPlugin_1",
                                    "sihc-soecadm-formplugin", new Object[]{100}));
                    this.getModel().setValue("participant", args.getChangeSet()[0]
                            .getOldValue());
                }
                break;
            // 取消勾选是否离任时清空任命类型和原因分组
            case "isremjob":
                // A new value other than "1", such as "0", clears the appointment type and reason
                // group on the same row. A null new value leaves them as they are.
                if (args.getChangeSet()[0].getNewValue() != null && !HRStringUtils.equals("1",
                        args.getChangeSet()[0].getNewValue().toString())) {
                    this.getModel().setValue("rappointtype", null, args.getChangeSet()[0].getRowIndex());
                    this.getModel().setValue("rapptreasongroup", null, args.getChangeSet()[0].getRowIndex());
                }
                break;
            case "misremjob":
                if (args.getChangeSet()[0].getNewValue() != null && !HRStringUtils.equals("1",
                        args.getChangeSet()[0].getNewValue().toString())) {
                    this.getModel().setValue("mrappointtype", null, args.getChangeSet()[0].getRowIndex());
                    this.getModel().setValue("mrapptreasongroup", null, args.getChangeSet()[0].getRowIndex());
                }
                break;
            case "rappointtype":
                // The new appointment type is copied from the changed motionrentry row to every
                // mmotionrentry row with the same person-position id. It fills only rows whose
                // mrappointtype is empty and whose misremjob is not "0". For example, setting type
                // A on a row with empposrel id 1001 fills the empty meeting rows for 1001 and
                // never overwrites a value already there.
                int currentRowIndex = args.getChangeSet()[0].getRowIndex();
                DynamicObject currentObject = rEntryEntity.size() > 0 ? rEntryEntity.get(currentRowIndex) : null;
                long empPosRelId = currentObject != null ? currentObject.getLong("empposrel.id") : 0L;
                mREntryEntity
                        .stream()
                        .filter(entry -> entry.getLong("mempposrel.id") == empPosRelId)
                        .filter(entry -> entry.get("mrappointtype") == null&&!"0".equals(entry.getString("misremjob")))
                        .forEach(chooseEmp -> {
                            chooseEmp.set("mrappointtype",
                                    args.getChangeSet()[0].getNewValue());
                        });
                this.getView().updateView("mmotionrentry");
                break;
            // Same cascade as the appointment type, for the reason group: only empty meeting
            // reason groups on rows where misremjob is not "0" are filled.
            case "rapptreasongroup":
                int currentRowIndex1 = args.getChangeSet()[0].getRowIndex();
                DynamicObject currentObject1 = rEntryEntity.size() > 0 ? rEntryEntity.get(currentRowIndex1) : null;
                long empPosRelId1 = currentObject1 != null ? currentObject1.getLong("empposrel.id") : 0L;
                mREntryEntity
                        .stream()
                        .filter(entry -> entry.getLong("mempposrel.id") == empPosRelId1)
                        .filter(entry -> entry.get("mrapptreasongroup") == null&&!"0".equals(entry.getString("misremjob")))
                        .forEach(chooseEmp -> {
                            chooseEmp.set("mrapptreasongroup",
                                    args.getChangeSet()[0].getNewValue());
                        });
                this.getView().updateView("mmotionrentry");
                break;
            case "ismotionmeet":
                // cache_meet_cancel is set by confirmCallBack just before it re-checks
                // ismotionmeet. That re-check fires this case again, and the flag makes it skip
                // once and remove itself.
                String meetCancelStr = this.getPageCache().get("cache_meet_cancel");
                if (!HRStringUtils.isEmpty(meetCancelStr)) {
                    this.getPageCache().remove("cache_meet_cancel");
                    return;
                }
                boolean isMotionMeet = (boolean) this.getModel().getValue("ismotionmeet");
                // Unchecking only asks for confirmation; clearing the meeting data and hiding the
                // panel wait for the answer in confirmCallBack.
                if (!isMotionMeet) {
                    this.getView().showConfirm(ResManager.loadKDString("取消勾选后，将同步清空动议会议信息，确定要继续吗？",
                            "MotionPreFormPlugin_3", "sihc-soecadm-formplugin",
                            new Object[]{}), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("closecallback_cancel_motionmeet"));
                    return;
                }
                // Checking shows the meeting panel and copies the persons already added to the
                // motion into the meeting person entry.
                this.getView().setVisible(Boolean.TRUE, "flexmotionmeet");
                MOTIONPRE_SERVICE.addMeetEntryPersonsFromMotionAddedPersons(this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without returning data is ignored for every action id.
        if (HRObjectUtils.isEmpty(returnData)) {
            return;
        }
        // This label is passed to both license verifications of the person selection callbacks.
        String optName = ResManager.loadKDString("添加免职人选", "MotionPreFormPlugin_4",
                "sihc-soecadm-formplugin", new Object[]{});
        switch (closedCallBackEvent.getActionId()) {
            case "closecallback_position":
                // 岗位选择返回事件
                int choosePSize = ((ListSelectedRowCollection) returnData).size();
                Boolean posMore = MOTIONPRE_SERVICE.checkPosNum(this.getView(), choosePSize);
                if (posMore) {
                    ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    if (selectedRows.size() > 0) {
                        ListSelectedRowCollection stdPositionList = new ListSelectedRowCollection();
                        ListSelectedRowCollection positionList = new ListSelectedRowCollection();
                        // Each selected row is looked up by id together with isstandardpos "1",
                        // one query per row. A hit goes to the standard list and a miss to the
                        // plain list. For example, three rows with one standard one lead to two
                        // service calls, with 1 and 2 rows.
                        for (int positionIndex = 0; positionIndex < selectedRows.size(); positionIndex++){
                            Long positionId = (Long)selectedRows.get(positionIndex).getPrimaryKeyValue();
                            QFilter qFilter = new QFilter("id","=",positionId);
                            qFilter.and("isstandardpos","=","1");
                            DynamicObject stdPosition = SERVICE_POSITIONHR.loadDynamicObject(qFilter);
                            if (stdPosition != null){
                                stdPositionList.add(selectedRows.get(positionIndex));
                            }else {
                                positionList.add(selectedRows.get(positionIndex));
                            }
                        }
                        if (stdPositionList != null && stdPositionList.size()>0){
                            //填入数据,生成卡片
                            MOTIONPRE_SERVICE.pjcChooseCallbackShow(this.getView(), stdPositionList,
                                    MotionPreFormPlugin.DYN_PJ_FLEX_PANELAP, MotionPreFormPlugin.DYN_MEET_FLEX_PANELAP,
                                    "soecadm_motionpjcard", "soecadm_motmeetpjcard",
                                    MotionTypeEnum.MOTION_TYPE_STPOSITION);
                        }
                        if (positionList != null && positionList.size()>0){
                            //填入数据,生成卡片
                            MOTIONPRE_SERVICE.pjcChooseCallbackShow(this.getView(), positionList,
                                    MotionPreFormPlugin.DYN_PJ_FLEX_PANELAP, MotionPreFormPlugin.DYN_MEET_FLEX_PANELAP,
                                    "soecadm_motionpjcard", "soecadm_motmeetpjcard",
                                    MotionTypeEnum.MOTION_TYPE_POSITION);
                        }
                    }
                }
                break;
            case "closecallback_job":
                // Jobs go through the same count check but are not split; all selected rows become
                // job cards.
                int chooseJSize = ((ListSelectedRowCollection) returnData).size();
                Boolean jobMore = MOTIONPRE_SERVICE.checkPosNum(this.getView(), chooseJSize);
                if (jobMore) {
                    // 职务选择返回事件
                    MOTIONPRE_SERVICE.pjcChooseCallbackShow(this.getView(), (ListSelectedRowCollection) returnData,
                            MotionPreFormPlugin.DYN_PJ_FLEX_PANELAP, MotionPreFormPlugin.DYN_MEET_FLEX_PANELAP,
                            "soecadm_motionpjcard", "soecadm_motmeetpjcard",
                            MotionTypeEnum.MOTION_TYPE_JOB);
                }
                break;
            // No count check here, because openCadrecategoryF7 checks the category number before
            // the lookup opens.
            case "closecallback_cadrecategory":
                // 干部类别选择返回事件
                MOTIONPRE_SERVICE.pjcChooseCallbackShow(this.getView(), (ListSelectedRowCollection) returnData,
                        MotionPreFormPlugin.DYN_PJ_FLEX_PANELAP, MotionPreFormPlugin.DYN_MEET_FLEX_PANELAP,
                        "soecadm_motionpjcard", "soecadm_motmeetpjcard",
                        MotionTypeEnum.MOTION_TYPE_CADRECATEGORY);
                break;
            case "closecallback_employee":
                // With the cadre file in use, the RemCadre variant of the license check runs;
                // otherwise the plain one does. Both get the selection, the label and the entity
                // id.
                boolean verifyResult;
                // 判断是否使用干部档案，分别校验许可
                if (MOTIONPRE_SERVICE.isUseCadreFile(this.getView())) {
                    verifyResult = MOTIONPRE_SERVICE.verifyCertByChooseDataWithRemCadre(this.getView(), (ListSelectedRowCollection) returnData, optName, this.getView().getEntityId());
                } else {
                    verifyResult = MOTIONPRE_SERVICE.verifyCertByChooseData(this.getView(), (ListSelectedRowCollection) returnData, optName, this.getView().getEntityId());
                }

                // A failed license check returns without adding anyone to the person entry.
                if (!verifyResult)
                {
                    return;
                }

                // 人员选择返回事件
                MOTIONPRE_SERVICE.initRemPersonEntryWhenChoosed(this.getView(),
                        (ListSelectedRowCollection) returnData, "motionrentry", "appremrel");
                break;
            // Mirrors the employee case, but writes into mmotionrentry with the mappremrel
            // relation field.
            case "closecallback_meet_employee":
                boolean verifyMeetResult;
                // 判断是否使用干部档案，分别校验许可
                if (MOTIONPRE_SERVICE.isUseCadreFile(this.getView())) {
                    verifyMeetResult = MOTIONPRE_SERVICE.verifyCertByChooseDataWithRemCadre(this.getView(), (ListSelectedRowCollection) returnData, optName, this.getView().getEntityId());
                } else {
                    verifyMeetResult = MOTIONPRE_SERVICE.verifyCertByChooseData(this.getView(), (ListSelectedRowCollection) returnData, optName, this.getView().getEntityId());
                }

                if (!verifyMeetResult)
                {
                    return;
                }
                // 人员选择返回事件
                MOTIONPRE_SERVICE.initRemPersonEntryWhenChoosed(this.getView(),
                        (ListSelectedRowCollection) returnData, "mmotionrentry", "mappremrel");
                break;
            case "closecallback_motsubcom":
                // 确认提交后刷新主界面并关闭当前单据
                if ("btn_enter".equals(returnData)) {
                    this.getView().getMainView().showSuccessNotification(
                            ResManager.loadKDString("提交成功。", "MotionPreFormPlugin_2",
                                    "sihc-soecadm-formplugin", new Object[]{}));
                    this.getView().sendFormAction(this.getView().getMainView());
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("closecallback_cancel_motionmeet".equals(callBackId)) {
            // 确认取消后清空动议会议信息、附件和会议人员，并隐藏会议面板
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().setValue("meettheme", null);
                this.getModel().setValue("meetstartdate", null);
                this.getModel().setValue("participant", null);
                this.getModel().setValue("agreeddate", null);
                AttachmentPanel meetingAttachmentPanel = (AttachmentPanel) this.getControl("attachmentpanel1");
                List<Map<String, Object>> attachmentData = meetingAttachmentPanel.getAttachmentData();
                attachmentData.forEach(meetingAttachmentPanel::remove);
                MOTIONPRE_SERVICE.clearMeetEntryPersons(this.getView());
                this.getView().setVisible(Boolean.FALSE, "flexmotionmeet");
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                // On Cancel, the flag is put before ismotionmeet is set back to true. That order
                // lets propertyChanged skip the confirmation the re-check would otherwise raise
                // again.
                this.getPageCache().put("cache_meet_cancel", "1");
                this.getModel().setValue("ismotionmeet", true);
            }
        }
    }

    /**
     * 打开岗位选择界面
     */
    private void openPositionF7() {
        // Multi-select position lookup shown in the org-tree list form. It always gets the service
        // filter as its main filter, plus an enable = "1" filter.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbpm_positionhrf7", true, 0, true);
        showListForm.setFormId("hbpm_posorgtreelistf7");
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        showListForm.setCloseCallBack(new CloseCallBack(this, "closecallback_position"));

        // 构造岗位F7的过滤条件
        QFilter qFilter = MOTIONPRE_SERVICE.getQfilter(MotionTypeEnum.MOTION_TYPE_POSITION.getKey(), this.getView());
        showListForm.getListFilterParameter().setFilter(qFilter);

        // 增加启用标志的过滤
        QFilter enableFilter = new QFilter("enable", "=", "1");
        showListForm.getListFilterParameter().getQFilters().add(enableFilter);

        // 获取当前用户有权限的行政组织
        AuthorizedOrgResult authorizedAdminOrgs = AuthorityExternalService.getAuthorizedAdminOrgs(
                RequestContext.get().getCurrUserId(), "soecadm", "soecadm_motionpre",
                "47150e89000000ac");
        LOG.info("openPositionF7.authorizedAdminOrgs:{}", authorizedAdminOrgs);

        // 如果没有全部组织的权限，则加入组织过滤
        if (!authorizedAdminOrgs.isHasAllOrgPerm()) {
            showListForm.getListFilterParameter().getQFilters().add(
                    new QFilter("adminorg", "in", authorizedAdminOrgs.getHasPermOrgs()));
            // 自定义参数传标准岗位的组织
            showListForm.setCustomParam("stdpos_applicableorg_lsit",
                    authorizedAdminOrgs.getHasPermOrgs());
        }
        this.getView().showForm(showListForm);
        // After the lookup opens, this form's own show parameter gets custom_parent_f7_prop
        // "position" and is cached again so the value persists.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.setCustomParam("custom_parent_f7_prop", "position");
        this.getView().cacheFormShowParameter();
    }

    /**
     * 打开职务选择界面
     */
    private void openJobF7() {
        // Multi-select job lookup; the service filter is applied only when it is not null.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbjm_jobhr", true);
        showListForm.setFormId("hbjm_hisjobtreelistf7");
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        showListForm.setCloseCallBack(new CloseCallBack(this, "closecallback_job"));

        // 构造职务F7的过滤条件
        QFilter qFilter = MOTIONPRE_SERVICE.getQfilter(MotionTypeEnum.MOTION_TYPE_JOB.getKey(), this.getView());
        if (qFilter != null) {
            showListForm.getListFilterParameter().setFilter(qFilter);
        }
        this.getView().showForm(showListForm);
    }

    /**
     * 打开干部类别F7列表页面
     */
    private void openCadrecategoryF7() {
        // The category lookup opens only when checkCategoryNum returns true. It is single-select
        // and limited to enabled categories, with the service filter added only when present.
        Boolean categoryMore = MOTIONPRE_SERVICE.checkCategoryNum(this.getView());
        if (categoryMore) {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbss_cadrecategory", false);
            showListForm.setFormId("bos_listf7");
            showListForm.setShowApproved(false);
            showListForm.setShowUsed(true);
            showListForm.setCloseCallBack(new CloseCallBack(this, "closecallback_cadrecategory"));
            // 构造干部类别F7的过滤条件
            QFilter qFilter = MOTIONPRE_SERVICE.getQfilter(MotionTypeEnum.MOTION_TYPE_CADRECATEGORY.getKey(), this.getView());
            if (qFilter != null) {
                showListForm.getListFilterParameter().setFilter(qFilter);
            }
            QFilter enableFilter = new QFilter("enable", "=", "1");
            showListForm.getListFilterParameter().getQFilters().add(enableFilter);
            this.getView().showForm(showListForm);
        }
    }

    /**
     * 打开干部选择界面
     *
     * @param openSource 打开来源
     */
    private void openHrpiCadreF7(String openSource) {
        // Multi-select cadre lookup that also shows approved data. openSource "addrperson" routes
        // the result to closecallback_employee, and any other value routes it to
        // closecallback_meet_employee.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("soebs_cadrefilef7list", true);
        showListForm.setFormId("soebs_mngorgtreelistf7");
        showListForm.setShowApproved(true);
        showListForm.setShowUsed(true);
        showListForm.setCaption(ResManager.loadKDString("干部", "MotionPreFormPlugin_7",
                "sihc-soecadm-formplugin", new Object[]{}));

        if (HRStringUtils.equals(openSource, "addrperson")) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "closecallback_employee");
            showListForm.setCloseCallBack(closeCallBack);
        } else {
            CloseCallBack closeCallBack = new CloseCallBack(this, "closecallback_meet_employee");
            showListForm.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showListForm);

    }
}
