/*
 * A list plugin for "soecadm_appremcoll" records. It pins the name and photo columns and hides the
 * close button when the list is opened from the tracking view. Before "multi_finish", it checks
 * the selection: the row count, a single organisation, and one cadre-management value. It then
 * runs two checks that may ask the user to confirm, one for main-post temporary data and one for
 * dates. Each confirm dialog cancels the current run and saves the answer in the page cache;
 * confirmCallBack then re-invokes "multi_finish", so beforeDoOperation runs again and reads and
 * clears that answer. After "input", it opens a modal entry form picked by record count and type,
 * and closedCallBack reports what that form returns.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationServiceImpl;
import kd.sihc.soecadm.business.application.service.appremcoll.supply.AppRemCollDomainService;
import kd.sihc.soecadm.business.application.service.validate.IDateValidateApplicationService;
import kd.sihc.soecadm.business.application.service.validate.impl.DateValidateApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.business.domain.repository.common.CommonRepository;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;
import kd.sihc.soecadm.common.utils.CommonErrorMsgUtils;
import kd.sihc.soecadm.common.utils.GenerateFormShowParamUtils;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public final class AppRemCollBillList extends HRDataBaseList implements ListSelectCountCheck {

    private static final Log log = LogFactory.getLog(AppRemCollBillList.class);

    /**
     * Fetched once per plugin instance and used only by afterDoOperation to load one record;
     * confirmFinishRemHandle builds its own instance instead.
     */
    private AppRemCollDomainService appRemCollDomainService = ServiceFactory.getService(AppRemCollDomainService.class);

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Only columns whose field key is exactly "fullname" or "headsculpture" are fixed; every
        // other column keeps the fixed setting the parent gave it.
        super.beforeCreateListColumns(args);
        //姓名和头像分别固定
        args.getListColumns().stream()
                .filter(column -> HRStringUtils.equals(column.getListFieldKey(), "fullname") ||
                        HRStringUtils.equals(column.getListFieldKey(), "headsculpture"))
                .forEach(column -> column.setFixed(true));
    }

    @Override
    public void afterBindData(final EventObject evt) {
        super.afterBindData(evt);
        // The custom parameter is absent for a normal list open, so the cast yields null; the
        // nonNull guard keeps unboxing from failing in that case.
        final Boolean isFromTrackPage = (Boolean) getView().getFormShowParameter().getCustomParam("isTrackDetails");
        // 任免协作跟踪视图中隐藏关闭按钮
        if (Objects.nonNull(isFromTrackPage) && isFromTrackPage) {
            getView().setVisible(Boolean.FALSE, "tblclose");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only "multi_finish" is checked here; every other operation passes through with just the
        // parent's handling.
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRowList = getSelectedRows();

        // The event source is cast so that both the operation key and the localised operation
        // name, used in the tip messages, can be read.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (HRStringUtils.equals(operate.getOperateKey(), "multi_finish")) {
            //校验选择的记录数
            if (listSelectCountCheck(getView(), args, selectedRowList)) {
                args.setCancel(true);
                return;
            }
            //校验是否是同一个组织的数据
            List<Long> selectedIdList = selectedRowList.stream()
                    .map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            // Records are reloaded by primary key because the selected rows carry only ids, not
            // the org, cadre-management or main-post fields needed below.
            List<DynamicObject> appRemCollList = CommonRepository.selectByIdList(selectedIdList,
                    "soecadm_appremcoll");
            // Distinct org ids are counted; for example, ids 10, 10 and 20 give a count of 2, and
            // the operation is rejected.
            long orgCount = appRemCollList.stream()
                    .map((DynamicObject appRemColl) -> appRemColl.get("org.id"))
                    .distinct()
                    .count();
            if (orgCount > 1) {
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("仅相同“人事管理组织”的单据允许%s。",
                                        "AppRemCollBillList_1", "sihc-soecadm-business", new Object[0]),
                                operate.getOperateName()));
                args.setCancel(true);
                return;
            }

            //校验干部管理权是否一致
            Set<String> crossPersonnel = appRemCollList.stream()
                    .map((DynamicObject appRemColl) -> appRemColl.getString("isacrpersonnel"))
                    .collect(Collectors.toSet());
            // The check fails only when values are mixed and one of them is "1"; a set {"0","1"}
            // is rejected, while a single value such as {"1"} passes.
            if (crossPersonnel.size() > 1 && crossPersonnel.contains("1")) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("仅相同“干部管理权”的单据允许%s。",
                                "AppRemCollBillList_2", "sihc-soecadm-business", new Object[0]),
                                operate.getOperateName()));
                args.setCancel(true);
                return;
            }

            //校验主任职是否需要维护临时信息
            List<DynamicObject> mainPostCollList = appRemCollList.stream()
                    .filter(appRemColl -> "1".equals(appRemColl.getString("ismainpost")))
                    .collect(Collectors.toList());
            // This step may cancel args, show a confirm dialog or run "operate_finish" itself; once
            // it has cancelled, the date check below does not run in the same pass.
            this.confirmTempHandle(args, mainPostCollList, operate);
            if (args.isCancel()) {
                return;
            }

            //日期校验
            this.confirmFinishRemHandle(args, appRemCollList, operate);
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A null result means there is nothing to translate or report, so every branch below is
        // skipped.
        if (operationResult != null) {
            // Record numbers in the result messages are replaced with names before any message is
            // shown.
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_appremcoll");
            if (HRStringUtils.equals(operateKey, "input") && operationResult.isSuccess()) {
                //选择用哪个弹框填写
                if (CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
                    return;
                }
                // The default result message is hidden because the modal form reports the outcome
                // through closedCallBack.
                operationResult.setShowMessage(false);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The whole list of success ids is passed even in the single-record case; the
                // chosen form decides how to use them.
                showParameter.setCustomParam("id", operationResult.getSuccessPkIds());
                //只选一条才区分弹框
                if (1 == afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().size()) {
                    DynamicObject collInfo = appRemCollDomainService.getAllApprenCollInfo((Long) operationResult.getSuccessPkIds().get(0));
                    //若是任免类型为任命时,显示任命弹框
                    if (AppRemTypeEnum.APPOINT.getNumber().equals(collInfo.getString("type"))) {
                        showParameter.setFormId("soecadm_inpapp");
                        showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_inpapp"));
                    } else {
                        Map<Long, Boolean> needTempPosition = ServiceFactory.getService(AppRemCollApplicationServiceImpl.class).isNeedTempPosition(new DynamicObject[]{collInfo}, false);
                        // A map holding at least one TRUE selects the main-post form; an empty map
                        // or an all-FALSE map falls to "soecadm_inpremnotmain".
                        if (MapUtils.isNotEmpty(needTempPosition) && needTempPosition.containsValue(Boolean.TRUE)) {
                            showParameter.setFormId("soecadm_inpremmain");
                            showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_inpremmain"));
                        } else {
                            showParameter.setFormId("soecadm_inpremnotmain");
                            showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_inpremnotmain"));
                        }
                    }
                } else {
                    //多条走多条弹框
                    showParameter.setFormId("soecadm_inputcoll");
                    showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_inputcoll"));
                }
                // Each close-callback action id equals its form id, which is how closedCallBack
                // matches the four forms.
                getView().showForm(showParameter);
            }
            // operate_finish 的结果由本插件自行提示，不显示默认消息
            if (HRStringUtils.equals(operateKey, "operate_finish")) {
                operationResult.setShowMessage(false);
            }
            if (HRStringUtils.equals(operateKey, "finish") || HRStringUtils.equals(operateKey, "multi_finish")  || HRStringUtils.equals(operateKey, "not_opt_finish")) {
                // All three finish variants refresh the list so that status changes from the
                // operation show at once.
                this.getView().invokeOperation("refresh");
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "soecadm_inputcoll")
                || HRStringUtils.equals(actionId, "soecadm_inpremnotmain")
                || HRStringUtils.equals(actionId, "soecadm_inpapp")
                || HRStringUtils.equals(actionId, "soecadm_inpremmain")) {
            // The modal form is expected to return a map; a null map or a missing
            // "operationResult" means it was closed without running anything, so nothing is shown.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            OperationResult operationResult = (OperationResult) returnData.get("operationResult");
            if (operationResult == null) {
                return;
            }
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_appremcoll");
            String operateName = (String) returnData.get("operateName");
            String operateKey = (String) returnData.get("operateKey");
            if (operationResult.isSuccess()) {
                handleSuccess(operateName, operateKey);
            } else {
                // Failures are shown through the platform's result display; success goes to
                // handleSuccess for a notification and a refresh.
                this.getView().showOperationResult(operationResult, operateName);
            }
        }
    }

    private void confirmTempHandle(BeforeDoOperationEventArgs args, List<DynamicObject> appRemCollList, AbstractOperate operate) {
        // With fewer than two main-post records, no temporary-position check or confirmation
        // happens here, and the date check alone decides.
        if (2 > appRemCollList.size()) {
            return;
        }
        Map<Long, Boolean> needTempPosition = ServiceFactory.getService(AppRemCollApplicationServiceImpl.class).isNeedTempPosition(appRemCollList.toArray(new DynamicObject[0]), false);
        // Any FALSE in the map triggers the confirmation; an empty map, or one with only TRUE
        // values, finishes directly through "operate_finish".
        if (MapUtils.isNotEmpty(needTempPosition) && needTempPosition.containsValue(Boolean.FALSE)) {
            String isConfirm = getPageCache().get("is_confirm");
            confirmHandle(args, appRemCollList, operate, isConfirm);
        } else {
            OperationResult operationResult = getView().invokeOperation("operate_finish");
            this.operateResultHandle(args, operationResult, appRemCollList.size(), operate);
        }
    }

    private void confirmHandle(BeforeDoOperationEventArgs args, List<DynamicObject> appRemCollList,
                               AbstractOperate operate, String isConfirm) {
        // An empty cache entry means this is the first pass: the dialog is shown and
        // "multi_finish" is cancelled until confirmCallBack stores an answer and re-invokes it.
        if (StringUtils.isEmpty(isConfirm)) {
            String titleMsg = ResManager.loadKDString("新主任职的“任职”实际生效日期与主任职的“免职”实际生效日期相同，确定不保留“免职暂挂”吗？",
                    "AppRemCollBillList_3", "sihc-soecadm-formplugin", new Object[0]);
            this.getView().showConfirm(titleMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("finish", this));
            args.setCancel(true);
            return;
        }
        // "0" (user chose Cancel) still finishes, but without the removal flag, so temporary data
        // is kept; the cache entry is removed so the next click asks again.
        if ("0".equals(isConfirm)) {
            this.getPageCache().remove("is_confirm");
            OperationResult operationResult = getView().invokeOperation("operate_finish");
            this.operateResultHandle(args, operationResult, appRemCollList.size(), operate);
        } else {
            this.getPageCache().remove("is_confirm");
            //删除临时对象，并修改状态为已完成
            OperateOption option = OperateOption.create();
            // The "is_remove" variable tells "operate_finish" that temporary data is being
            // discarded; the same option is passed on to "not_opt_finish".
            option.setVariableValue("is_remove", "1");
            OperationResult operationResult = getView().invokeOperation("operate_finish", option);
            Boolean isSuccess = this.operateResultHandle(args, operationResult, appRemCollList.size(), operate);
            // The temporary fields are cleared only when "operate_finish" succeeded; on failure
            // operateResultHandle has already shown the errors and cancelled.
            if (isSuccess) {
                this.delTempHandle(args, appRemCollList, option);
            }
        }
    }

    private void delTempHandle(BeforeDoOperationEventArgs args, List<DynamicObject> appRemCollList, OperateOption option) {
        // The loaded records are changed in place: reference fields are set to 0 and the post
        // pattern to an empty string, and then the records are written through the repository.
        DynamicObject[] newAppRemColls = appRemCollList.stream().map(appRemColl -> {
            appRemColl.set("tcompany", 0L);
            appRemColl.set("tdepartment", 0L);
            appRemColl.set("tpostpattern", "");
            appRemColl.set("tjob", 0L);
            appRemColl.set("tposition", 0L);
            appRemColl.set("tjobgrade", 0L);
            appRemColl.set("tjoblevel", 0L);
            return appRemColl;
        }).toArray(DynamicObject[]::new);
        AppRemCollRepository.getInstance().update(newAppRemColls);
        // The original "multi_finish" is cancelled because "not_opt_finish" carries out the
        // finishing, and its afterDoOperation branch refreshes the list.
        args.setCancel(true);
        this.getView().invokeOperation("not_opt_finish", option);
    }

    private Boolean operateResultHandle(BeforeDoOperationEventArgs args, OperationResult operationResult,
                                        Integer totalCount, AbstractOperate operate) {
        // Returns TRUE on success, and FALSE after showing the errors and cancelling args, so
        // callers need not cancel again.
        if (!operationResult.isSuccess()) {
            //结果返回
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_appremcoll");
            // The title is built from the total count and 0 successes, since the whole batch is
            // reported as failed.
            String titleMessage = CommonErrorMsgUtils.getPartSuccessMsg(totalCount, operate.getOperateName().getLocaleValue(), 0);
            List<ValidateResult> validateErrorList = operationResult.getValidateResult().getValidateErrors();
            // Messages from every validation error are flattened into one list, in order.
            List<String> errorMsgList = validateErrorList.stream()
                    .flatMap(validateError -> validateError.getAllErrorInfo().stream()
                            .map(OperateInfo::getMessage))
                    .collect(Collectors.toList());
            // A single record gets a short tip showing only the first message (the result's own
            // message when no validation error is listed); several records get a result form
            // listing all messages under the title.
            if (1 == totalCount) {
                this.getView().showTipNotification(errorMsgList.isEmpty() ? operationResult.getMessage() : errorMsgList.get(0));
            } else {
                FormShowParameter showParameter = GenerateFormShowParamUtils.generateBosOperationResultFormShowParam(
                        titleMessage, errorMsgList, false);
                this.getView().showForm(showParameter);
            }
            args.setCancel(true);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private void confirmFinishRemHandle(BeforeDoOperationEventArgs args, List<DynamicObject> appRemCollList, AbstractOperate operate) {
        AppRemCollDomainService appRemCollDomainService = new AppRemCollDomainService();
        List<DateValidateDTO> dateValidateDTOList = appRemCollDomainService.generateDateValidateDto(appRemCollList);
        IDateValidateApplicationService iDateValidateApplicationService = new DateValidateApplicationServiceImpl();
        List<ResponseDTO<?>> responseDTOList = iDateValidateApplicationService.secondFormHandle(dateValidateDTOList);
        // An empty response list means no date rule applies, so the operation goes on without a
        // prompt.
        if (CollectionUtils.isEmpty(responseDTOList)) {
            return;
        }
        // Only the first failing response's message is shown in the dialog, while all failing
        // records are remembered below.
        ResponseDTO<?> failDTO = responseDTOList.stream().filter(dto -> !dto.getSuccess())
                .findFirst().orElse(null);
        if (Objects.nonNull(failDTO)) {
            String isConfirm = getPageCache().get("is_form_confirm");
            if (StringUtils.isEmpty(isConfirm)) {
                // Each failing response's result is cast to a Long record id; the ids are cached
                // as JSON because confirmCallBack runs in a later request.
                List<Long> billIdList = responseDTOList.stream()
                        .filter(dto -> !dto.getSuccess())
                        .map(responseDTO -> (Long) responseDTO.getResult())
                        .collect(Collectors.toList());
                this.getPageCache().put("appRemCollBillIdList", SerializationUtils.toJsonString(billIdList));
                this.getView().showConfirm(failDTO.getMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("form_finish", this));
                args.setCancel(true);
                return;
            }
            // "0" (user chose Cancel) cancels "multi_finish" with no further action; the cache
            // entry is removed either way, so the next attempt prompts again.
            if ("0".equals(isConfirm)) {
                this.getPageCache().remove("is_form_confirm");
                args.setCancel(true);
            } else {
                this.getPageCache().remove("is_form_confirm");
                // After the user confirms, the date check is not repeated; "operate_finish" runs
                // directly and its result is checked.
                OperationResult operationResult = getView().invokeOperation("operate_finish");
                this.operateResultHandle(args, operationResult, appRemCollList.size(), operate);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The "finish" dialog comes from confirmHandle; both answers are stored ("1" for Yes, "0"
        // for anything else) and "multi_finish" is re-invoked so beforeDoOperation can act on
        // them.
        if (HRStringUtils.equals("finish", messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getPageCache().put("is_confirm", "1");
                this.getView().invokeOperation("multi_finish");
            } else {
                getPageCache().put("is_confirm", "0");
                this.getView().invokeOperation("multi_finish");
            }
        }
        if (HRStringUtils.equals("form_finish", messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String appRemCollBillIdList = getPageCache().get("appRemCollBillIdList");
                log.info("AppRemCollBillList.confirmCallBack enter yes, appRemCollBillIdList is -> {}",
                        appRemCollBillIdList);
                // If the id list is missing, nothing is marked, but the Yes answer is still stored
                // below and the finish goes on.
                if (!HRStringUtils.isEmpty(appRemCollBillIdList)) {
                    List<Long> billIdList = SerializationUtils.fromJsonString(appRemCollBillIdList, List.class);
                    DynamicObject[] appRemColls = AppRemCollRepository.getInstance().queryByAppRemCollId(billIdList);
                    for (DynamicObject appRemColl : appRemColls) {
                        // Before the re-run, each record that failed the date check has
                        // isterminatereg set to true and is saved.
                        appRemColl.set("isterminatereg", true);
                    }
                    AppRemCollRepository.getInstance().save(appRemColls);
                }
                getPageCache().put("is_form_confirm", "1");
            } else {
                getPageCache().put("is_form_confirm", "0");
            }
            // Called after either answer so that confirmFinishRemHandle reads is_form_confirm on
            // the next pass.
            this.getView().invokeOperation("multi_finish");
        }
    }

    private void handleSuccess(String operateName, String operateKey) {
        if (HRStringUtils.equals("save", operateKey)) {
            this.getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("保存成功。", "AnnouncementBaseList_0", "sihc-soecadm-formplugin", new Object[0]), operateName));
        }
        // Any operate key containing "finish" counts here, so "finish", "multi_finish" and
        // "not_opt_finish" all get the same completion message.
        if (operateKey.contains("finish")) {
            this.getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("任免协作已完成。", "AppRemCollBillList_0", "sihc-soecadm-formplugin", new Object[0]), operateName));
        }
        // The list is refreshed after every successful form result, even when the operate key
        // matched neither notification.
        getView().invokeOperation("refresh");
    }
}
