/*
 * Drives the edit form of a democratic-evaluation bill: it limits the evaluation-template picker,
 * keeps the evaluator and anonymous-account panels in step with the realorcryptonym and
 * setexternaleval fields, and fills the anonentry rows after generateaccount succeeds. Switching
 * either field asks for confirmation through showConfirm, and confirmCallBack then either clears
 * the affected data or puts the old value back. Putting a value back fires propertyChanged again,
 * so one-shot flags in the page cache, read and removed by isShouldReturn, stop that second event
 * from prompting again. Account settings come either from the anonymous config returned by the
 * domain service, which is also copied into the bill fields, or from the bill's own fields once
 * accounts exist.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalHandleDomainService;
import kd.sihc.soecadm.business.domain.demeval.impl.DemEvalHandleDomainServiceImpl;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.formservice.demeval.DemEvalService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.demeval.DemEvalConstants;

/**
 * @Description 民主测评单据界面插件
 */
public final class DemEvalBillPlugin extends HRCoreBaseBillEdit implements BeforeF7SelectListener, DemEvalConstants {
    /**
     * Shared by every form instance; the services are fetched once when the class loads, so they
     * must not hold per-form state.
     */
    private static final Log LOG = LogFactory.getLog(DemEvalBillPlugin.class);
    private static final IDemEvalHandleDomainService DEMEVAL_HANDLEDOMAIN_SERVICE = new DemEvalHandleDomainServiceImpl();
    private static final DemEvalService DEMEVAL_SERVICE = ServiceFactory.getService(DemEvalService.class);
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The evaltemp field is taken to be a base-data edit control; the cast fails if the form
        // metadata gives it another type.
        BasedataEdit evalTemp = (BasedataEdit) getView().getControl("evaltemp");
        evalTemp.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The caption is replaced only for a new bill, and other statuses keep the form's default
        // title. It is set here, before the form opens, so the first render already shows it.
        if (OperationStatus.ADDNEW.equals(args.getFormShowParameter().getStatus())) {
            String message = ResManager.loadKDString("新增民主测评",
                    "DemEvalBillPlugin_6", "sihc-soecadm-formplugin", new Object[0]);
            args.getFormShowParameter().setCaption(message);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // setTimeLable and readConfig may write model values, so setDataChanged(false) at the end
        // stops a freshly opened bill from counting as edited by the user.
        MOTIONPRE_SERVICE.setTimeLable(getView());
        initVisible();
        readConfig();
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("evaltemp".equals(name)) {
            // Combines three conditions with AND: the standard base-data scope for the bill's
            // current org, a template scene in TEMP_EVALSCEN_ID, and evalobjcat equal to "1". The
            // org field is read as a DynamicObject, so it must be filled before the picker opens.
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soeem_evaltemp",
                    ((DynamicObject) this.getModel().getValue("org")).getLong("id"));
            QFilter tempFilter = new QFilter("evalscen.fbasedataid.id", "in", TEMP_EVALSCEN_ID);
            tempFilter.and(new QFilter("evalobjcat", "=", "1"));
            tempFilter.and(qFilter);
            beforeF7SelectEvent.addCustomQFilter(tempFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A cancel from the parent class wins, and no further checks run.
        if (args.cancel) {
            return;
        }
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("export_entrydata_hr".equals(operateKey)) {
            OrmLocaleValue demEvalName = (OrmLocaleValue) this.getModel().getValue("name");
            // Export of entry data is blocked while the localized name is empty; the tip is shown
            // and the operation is cancelled.
            if (HRStringUtils.isEmpty(demEvalName.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“名称”。",
                        "DemEvalBillPlugin_8", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Acts only after a successful generateaccount. A null result or a failed result leaves
        // the anonentry rows unchanged.
        if ("generateaccount".equals(args.getOperateKey()) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            Map<String, Object> accountParams = new HashMap<>(16);
            DynamicObjectCollection anonEntryColn = this.getModel().getDataEntity(true).getDynamicObjectCollection("anonentry");
            // Existing account rows mean settings were already copied onto the bill, so they are
            // read back from the fields. Otherwise the central anonymous config is loaded and
            // copied into the fields. If that load fails, the empty map is still passed to
            // generateAnonAccount.
            if (!CollectionUtils.isEmpty(anonEntryColn)) {
                accountParams = this.getAnonAccountParamsWithDataEntity();
            } else {
                ResponseDTO<DynamicObject> anonConfig = DEMEVAL_HANDLEDOMAIN_SERVICE.getAnonConfig();
                if (anonConfig.getSuccess()) {
                    accountParams = this.getAnonAccountParams(anonConfig.getResult());
                }
            }
            ResponseDTO<List<Map<String, Object>>> listResponseDTO = DEMEVAL_HANDLEDOMAIN_SERVICE.generateAnonAccount(accountParams);
            if (listResponseDTO.getSuccess()) {
                this.initAnonentry(listResponseDTO.getResult());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("生成账号失败。",
                        "DemEvalBillPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Only the first change in the set is read, so a batch change is treated as one change on
        // row 0.
        ChangeData changeData = args.getChangeSet()[0];
        String name = args.getProperty().getName();
        if ("anonmode".equals(name)) {
            // Changing anonmode throws away any generated accounts, because they were built under
            // the previous mode.
            this.getModel().deleteEntryData("anonentry");
        } else if ("setexternaleval".equals(name)) {
            DynamicObjectCollection extEvaluatorEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("extevaluatorentity");
            DynamicObjectCollection outpelentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("outpelentry");
            // The external-evaluator prompt is skipped in four cases: a flag set by
            // confirmCallBack (the change came from code), the new value is "1", or the list that
            // the current realorcryptonym uses is already empty ("2" checks extevaluatorentity,
            // "1" checks outpelentry). In each case only the visibility is refreshed.
            if (isShouldReturn("changeSetExternalEval")
                    || HRStringUtils.equals("1", (String) changeData.getNewValue())
                    || (CollectionUtils.isEmpty(extEvaluatorEntity) && "2".equals(this.getModel().getValue("realorcryptonym")))
                    || (CollectionUtils.isEmpty(outpelentry) && "1".equals(this.getModel().getValue("realorcryptonym")))) {
                initVisible();
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("切换不需要外部评价者后，将清空“外部评价者”信息，确定要切换吗？",
                    "DemEvalBillPlugin_7", "sihc-soecadm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeSetExternalEval"));
        } else if ("realorcryptonym".equals(name)) {
            // Consumes the flag that confirmCallBack sets just before it puts the old value back,
            // so the change back does not open a second confirmation.
            if (isShouldReturn("changeCancel")) {
                return;
            }
            // Both branches open a confirm with the same callback id; only the warning text
            // depends on the new value.
            if (HRStringUtils.equals("1", (String) changeData.getNewValue())) {
                this.getView().showConfirm(ResManager.loadKDString("切换实名后，将清空“匿名评价配置”信息，确定要切换吗？",
                        "DemEvalBillPlugin_5", "sihc-soecadm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,  new ConfirmCallBackListener("changeMode"));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("切换匿名后，将清空“评价者”信息，确定要切换吗？",
                        "DemEvalBillPlugin_13", "sihc-soecadm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeMode"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("changeMode".equals(callBackId)) {
            // The model already holds the new value at this point, because propertyChanged fires
            // after the value is set.
            String realOrCryptonym = (String) this.getModel().getValue("realorcryptonym");
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // clearData sets setexternaleval to "0", which fires propertyChanged again. This
                // flag makes that event skip the external-evaluator confirm.
                this.getPageCache().put("changeSetExternalEval", "1");
                this.clearData();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put("changeCancel", "1");
                // Puts the previous value back by flipping between the two values. For example, if
                // the user picked "1", the model holds "1" and "2" is written back. Any other
                // value would come out as "1".
                String oldValue = "1".equals(realOrCryptonym) ? "2" : "1";
                this.getModel().setValue("realorcryptonym", oldValue);
            }
            initVisible();
        } else if ("changeSetExternalEval".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Confirmed: both external-evaluator entries are emptied, whichever
                // realorcryptonym is active, and their panel is hidden.
                this.getModel().deleteEntryData("extevaluatorentity");
                this.getModel().deleteEntryData("outpelentry");
                this.getView().setVisible(Boolean.FALSE, new String[]{"extevaluatorap"});
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                // Cancelled: setexternaleval goes back to "1". The flag stops the propertyChanged
                // event this causes from opening the confirm again.
                this.getPageCache().put("changeSetExternalEval", "1");
                this.getModel().setValue("setexternaleval", "1");
                this.getView().setVisible(Boolean.TRUE, new String[]{"extevaluatorap"});
            }
            initVisible();
        }

    }

    private void readConfig() {
        // Runs only while evaltaskstatus is "1" and no accounts have been generated yet. The
        // returned map is ignored; the call is made so that the config values are copied into the
        // bill fields before binding.
        if ("1".equals(this.getModel().getValue("evaltaskstatus"))
                && CollectionUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObjectCollection("anonentry"))) {
            ResponseDTO<DynamicObject> anonConfig = DEMEVAL_HANDLEDOMAIN_SERVICE.getAnonConfig();
            if (anonConfig.getSuccess()) {
                this.getAnonAccountParams(anonConfig.getResult());
            }
        }
    }

    /**
     * Visibility is worked out again from the current model values on every call, so it can run
     * after any change or callback. The advconap group caption is switched between two resource
     * texts through updateControlMetadata.
     */
    private void initVisible() {
        String realOrCryptonym = (String) this.getModel().getValue("realorcryptonym");
        Map<String, Object> advconapMap = new HashMap<>(16);
        if ("1".equals(realOrCryptonym)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"evaluator", "deleteevalp"});
            // In this branch setinner and addevalp exclude each other: setinner shows only when
            // setexternaleval is "0", and addevalp only when it is "1".
            this.getView().setVisible("0".equals(this.getModel().getValue("setexternaleval")), new String[]{"setinner"});
            this.getView().setVisible("1".equals(this.getModel().getValue("setexternaleval")), new String[]{"addevalp"});
            advconapMap.put("text", new LocaleString(ResManager.loadKDString("被测评对象与评价者",
                    "DemEvalBillPlugin_9", "sihc-soecadm-formplugin", new Object[0])));
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"evaluator", "setinner", "deleteevalp", "addevalp"});
            advconapMap.put("text", new LocaleString(ResManager.loadKDString("被测评对象",
                    "DemEvalBillPlugin_10", "sihc-soecadm-formplugin", new Object[0])));
        }
        this.getView().updateControlMetadata("advconap", advconapMap);
        this.getView().setVisible("1".equals(this.getModel().getValue("setexternaleval")), new String[]{"extevaluatorap"});
        // staginglb is hidden only for a bill being added.
        this.getView().setVisible(!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()), new String[]{"staginglb"});
    }

    /**
     * 是否应该退出（读取并清除页面缓存标记）
     *
     * @param cacheFlag 页面缓存标记
     * @return 存在标记时返回 true
     */
    private boolean isShouldReturn(String cacheFlag) {
        // The flag works once: it is removed as soon as it is read, so only the next change event
        // that checks it is skipped. Any non-empty cached value counts as set.
        String cacheFlagNotUpdate = this.getPageCache().get(cacheFlag);
        if (!HRStringUtils.isEmpty(cacheFlagNotUpdate)) {
            this.getPageCache().remove(cacheFlag);
            return true;
        }
        return false;
    }

    private void clearData() {
        // Evaluator data on the existing evalrealentry rows is set to null rather than the rows
        // being deleted, so the rows themselves stay. The grid is refreshed only when there are
        // rows, because the changes go straight to the entity.
        DynamicObjectCollection evalrealEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("evalrealentry");
        if (CollectionUtils.isNotEmpty(evalrealEntry)) {
            evalrealEntry.forEach(entry -> {
                entry.set("employees", null);
                entry.set("evaluatorrealid", null);
                entry.set("evaluatorrealid_tag", null);
                entry.set("evaluator", null);
                entry.set("evaluator_tag", null);
                entry.set("allevalnum", null);
            });
            this.getView().updateView("evalrealentry");
        }
        this.getModel().deleteEntryData("outpelentry");
        this.getModel().setValue("evaluatornummax", null);
        this.getModel().setValue("mulpersonfield", null);
        // Sets setexternaleval to "0", which re-enters propertyChanged; the flag written in
        // confirmCallBack makes that event skip the confirm.
        this.getModel().setValue("setexternaleval", "0");
        this.getModel().deleteEntryData("anonentry");
        this.getModel().deleteEntryData("extevaluatorentity");
    }

    /**
     * 获取匿名生成账号参数
     *
     * @param configDyn 匿名配置
     * @return 生成账号参数
     */
    private Map<String, Object> getAnonAccountParams(DynamicObject configDyn) {
        // Builds the account request from the central config and writes the same values into the
        // bill fields. getAnonAccountParamsWithDataEntity can then rebuild an equal request from
        // the bill alone. evalmainbody is always "20", and accountsize is the bill's
        // evaluatornummax.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("evalmainbody", "20");
        paramMap.put("accountsize", this.getModel().getValue("evaluatornummax"));
        paramMap.put("accountletter", configDyn.get("accountletter"));
        this.getModel().setValue("accountletter", configDyn.get("accountletter"));
        paramMap.put("accountnumdigit", configDyn.get("accountnumdigit"));
        this.getModel().setValue("accountnumdigit", configDyn.get("accountnumdigit"));
        paramMap.put("pwdletter", configDyn.get("pwdletter"));
        this.getModel().setValue("pwdletter", configDyn.get("pwdletter"));
        paramMap.put("pwdspecialsymbol", configDyn.get("pwdspecialsymbol"));
        this.getModel().setValue("pwdspecialsymbol", configDyn.get("pwdspecialsymbol"));
        paramMap.put("pwdnumdigit", configDyn.get("pwdnumdigit"));
        this.getModel().setValue("pwdnumdigit", configDyn.get("pwdnumdigit"));
        paramMap.put("nologinsetting", configDyn.get("nologinsetting"));
        this.getModel().setValue("nologinsetting", configDyn.get("nologinsetting"));
        // anonmode is mapped rather than copied: a config value of "10" becomes "1", and any other
        // value, including null, becomes "2". Because this sets anonmode, propertyChanged deletes
        // any anonentry rows.
        if ("10".equals(configDyn.get("anonmode"))) {
            this.getModel().setValue("anonmode", "1");
        } else {
            this.getModel().setValue("anonmode", "2");
        }
        paramMap.put("wordlength", configDyn.get("wordlength"));
        this.getModel().setValue("wordlength", configDyn.get("wordlength"));
        paramMap.put("displayversion", configDyn.get("displayversion"));
        this.getModel().setValue("displayversion", configDyn.get("displayversion"));
        return paramMap;
    }

    /**
     * 通过单据数据获取匿名生成账号参数
     *
     * @return 生成账号参数
     */
    private Map<String, Object> getAnonAccountParamsWithDataEntity() {
        // Mirrors getAnonAccountParams with the same keys but reads every value from the bill
        // fields. anonmode is not put in either map.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("evalmainbody", "20");
        paramMap.put("accountsize", this.getModel().getValue("evaluatornummax"));
        paramMap.put("accountletter", this.getModel().getValue("accountletter"));
        paramMap.put("accountnumdigit", this.getModel().getValue("accountnumdigit"));
        paramMap.put("pwdletter", this.getModel().getValue("pwdletter"));
        paramMap.put("pwdspecialsymbol", this.getModel().getValue("pwdspecialsymbol"));
        paramMap.put("pwdnumdigit", this.getModel().getValue("pwdnumdigit"));
        paramMap.put("nologinsetting", this.getModel().getValue("nologinsetting"));
        paramMap.put("wordlength", this.getModel().getValue("wordlength"));
        paramMap.put("displayversion", this.getModel().getValue("displayversion"));
        return paramMap;
    }

    /**
     * 初始化匿名账号分录
     *
     * @param accountList 账号列表
     */
    private void initAnonentry(List<Map<String, Object>> accountList) {
        // An empty or null list leaves the current rows untouched. Otherwise all rows are
        // replaced. For example, three accounts delete the old rows, create rows 0 to 2, and fill
        // row i from the account and accountPwd entries of map i.
        if (CollectionUtils.isNotEmpty(accountList)) {
            this.getModel().deleteEntryData("anonentry");
            this.getModel().batchCreateNewEntryRow("anonentry", accountList.size());
            for (int index = 0; index < accountList.size(); index++) {
                this.getModel().setValue("accountanon", accountList.get(index).get("account"), index);
                this.getModel().setValue("passwordanon", accountList.get(index).get("accountPwd"), index);
            }
        }
    }

}
