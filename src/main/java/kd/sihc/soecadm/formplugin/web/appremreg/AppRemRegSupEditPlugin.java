/*
 * Builds and maintains a registration bill form that, once an employee is picked, fills three
 * grids from HR person services. The removal grid (rentryentity) holds the person's
 * appointment-removal relations. The appointment grid (aentryentity) holds valid post relations
 * matching the header post pattern (apostpattern). The origin grid (ientryentity) holds posts that
 * are not marked for appointment. Property-change handlers keep these grids, the apostpattern
 * options and per-row enablement consistent, and F7 filters limit which people can be chosen.
 * Presubmit validates the appointment and removal selections. Submit drops rows that are not
 * appointed and rebuilds a summary grid (centryentity) from the appointed rows plus the untouched
 * origin rows, then reopens the bill read-only. All shared state lives in the form model plus the
 * page-cache key "isAddRecord".
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.edit.EmployeeEdit;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sdk.sihc.soecadm.common.PostPatterEnum;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.util.DateUtils;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.PersonExternalService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * Form plugin that also serves as the F7 listener for the employee and quiteperson fields and as a
 * click listener, so each hook below runs on the same form model instance.
 */
public final class AppRemRegSupEditPlugin extends HRCoreBaseBillEdit implements AppRemRegConstants, BeforeF7SelectListener, ClickListener {


    /**
     * closedCallBack only processes returned selections tagged with this action id; other popups'
     * returns are ignored.
     */
    private static final String CLOSE_BACK_ID = "AppRemRegSupCallBack_id";
    /**
     * Column keys of centryentity in the exact order of the values passed to each
     * TableValueSetter.addRow in setCEntryEntity; changing the order here without changing both
     * addRow calls would put values into the wrong columns.
     */
    private static final String[] CENTRY_FIELD = {
            "ccompany", "corg", "cpostpattern", "cposition", "cjob", "cpostype", "iscmainpost"};

    /**
     * Service instances are static, so they are created once per class load and shared by every
     * open form.
     */
    private static final MotionPreService MOTION_PRE_SERVICE = ServiceFactory.getService(MotionPreService.class);
    private static final AppointTypeQueryService APPOINT_TYPE_QUERY_SERVICE = ServiceFactory.getService(AppointTypeQueryService.class);

    private static final ApptReasonGroupQueryService APPT_REASON_GROUP_QUERY_SERVICE = ServiceFactory.getService(ApptReasonGroupQueryService.class);

    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = new AppRemRegFormService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both person pickers route to beforeF7Select, so the same cadre and hired-status filters
        // apply to each of them.
        EmployeeEdit fieldEdit = this.getView().getControl("employee");
        fieldEdit.addBeforeF7SelectListener(this);
        // 拟离岗人员
        EmployeeEdit quiteperson = this.getView().getControl("quiteperson");
        quiteperson.addBeforeF7SelectListener(this);
        this.addClickListeners("inewentry");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // On load with a saved employee, the apostpattern options are narrowed to the patterns
        // present among that person's valid relations. For example, if every relation has only a
        // job, then only option "2" is offered. getId yields 0 when there is no employee, which
        // skips this and leaves the combo's designed items in place.
        Object employee = getModel().getValue("employee");
        Long employeeId = getId(employee);
        if (!employeeId.equals(0L)) {
            DynamicObject[] appEmpOrgRel = AppRemHRPIService.getValidBusinessStatusEmpOrgRel(employeeId);
            Set<String> patternSets = Arrays.stream(appEmpOrgRel).map(this::transApositiontype).collect(Collectors.toSet());
            setComboItems(patternSets);
        }
        // motionpre is hidden unconditionally on every bind.
        getView().setVisible(Boolean.FALSE, new String[]{"motionpre"});
        // The order matters: must-input flags are cleared, the quiteperson requiredness is then
        // applied, and finally each appointment row is locked or unlocked from its isappjob flag.
        setAEntryEntityMustInput();
        setQuitPersonMustInput();
        setAEntryEnable();
        // affairstype is reset to "0" on every bind; presubmit sets the same value again before
        // saving.
        getModel().setValue("affairstype","0");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // A change of application type or of person rebuilds all three grids through initEntry,
        // after the optional certificate check for a new employee.
        if (HRStringUtils.equals("appremtype", propName) || HRStringUtils.equals("employee", propName)) {
            if (HRStringUtils.equals("employee", propName)) {
                if (!HRObjectUtils.isEmpty(getModel().getValue("employee"))) {
                    DynamicObject employee = (DynamicObject) getModel().getValue("employee");
                    String optName = ResManager.loadKDString("选择待任免人员", "AppRemEntryPlugin_7", "sihc-soecadm-formplugin");
                    String appId = AppMetadataCache.getAppInfo("soecadm").getId();
                    // If the certificate check rejects the chosen person, employee and cadrefile
                    // are cleared and the method returns, so the grids are not rebuilt and
                    // must-input flags are not reset on this pass.
                    boolean verifyResult = APP_REM_REG_FORM_SERVICE.verifyCertByEmployee(getView(), appId, getView().getEntityId(), employee, optName);
                    if (!verifyResult) {
                        getModel().setValue("employee", null);
                        getModel().setValue("cadrefile", null);
                        return;
                    }
                }
            }
            String appremType = (String) getModel().getValue("appremtype");
            // 申请免职方式
            if (HRStringUtils.isEmpty(appremType) || HRStringUtils.equals(appremType, "2")) {
                getModel().setValue("appremmethod", null);
            } else {
                getModel().setValue("appremmethod", "1");
            }
            initEntry();
        } else if (HRStringUtils.equals("isleaveaddrecord", propName)) {
            // 是否离岗补录
            getModel().setValue("employee", null);
            getModel().setValue("quiteperson", null);
            setQuitPersonMustInput();
        } else if (HRStringUtils.equals("apostpattern", propName)) {
            // 履新岗位类型带出人员信息
            Object employee = getModel().getValue("employee");
            // A new post pattern reloads the appointment rows for the current person. The origin
            // grid is then recomputed, because it excludes relations whose appointment row is
            // flagged with isappjob "1".
            Long employeeId = getId(employee);
            if (!employeeId.equals(0L)) {
                setAENtryEntity(employeeId);
                initIEntryEntity(employeeId);
            }
        } else if (HRStringUtils.equals("isappjob", propName)) {
            // 是否拟任职
            ChangeData changeData = args.getChangeSet()[0];
            if (changeData.getNewValue() != null) {
                int rowIndex = changeData.getRowIndex();
                // 拟任职标志为“否”时，整条数据置灰，所有数据不可编辑
                if (!HRStringUtils.equals("1", changeData.getNewValue().toString())) {
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"aappointtype",
                            "aapptreasongroup", "acompany", "aorg", "aposition", "ajob", "ajobgrade", "ajoblevel", "acadrecategory"});
                    getModel().setValue("aappointtype", null);
                    getModel().setValue("aapptreasongroup", null);
                    Long empposrelId = (Long) getModel().getValue("aempposorgrelid", rowIndex);
                    DynamicObject empposorgrelDyn = AppRemHRPIService.getEmpposorgrelDynWithId(empposrelId);
                    if (empposorgrelDyn != null) {
                        String aPositionType = transApositiontype(empposorgrelDyn);
                        setAEntryFieldValue(empposorgrelDyn, rowIndex, aPositionType);
                    }
                } else {
                    getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"aappointtype",
                            "aapptreasongroup", "acompany", "aorg", "aposition", "ajob", "ajobgrade", "ajoblevel", "acadrecategory"});
                }
            }
            // The origin grid is recomputed after every isappjob change, because un-appointed
            // relations must reappear there and appointed ones must leave.
            Object employee = getModel().getValue("employee");
            Long employeeId = getId(employee);
            initIEntryEntity(employeeId);
        } else if (HRStringUtils.equals("quiteperson", propName)) {
            // Copying quiteperson into employee drives the person handling above, so the grids
            // follow the quitting person.
            getModel().setValue("employee", getModel().getValue("quiteperson"));
        }
        // This runs after the grids have been rebuilt for an appremtype change, clearing the
        // leave-supplement flag each time the type changes.
        if (HRStringUtils.equals("appremtype", propName)) {
            getModel().setValue("isleaveaddrecord", null);
        }
        // Platform requiredness on appointment fields is always switched off; checkMustInput
        // enforces it instead, and only for rows marked for appointment.
        setAEntryEntityMustInput();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 申请任免类型不为1时，人员仅可选干部
        String appremType = (String) getModel().getValue("appremtype");
        // Unless appremtype is exactly "1", the list is restricted to the ids returned by
        // getCadreEmployeeIds; for example appremtype "0" or empty gets both this filter and the
        // hired filter below.
        if (!HRStringUtils.equals(appremType, "1")) {
            List<Long> cadreEmployeeIds = AppRemHRPIService.getCadreEmployeeIds();
            QFilter idFilter = new QFilter("id", "in", cadreEmployeeIds);
            beforeF7SelectEvent.addCustomQFilter(idFilter);
        }
        // Every pick, whatever the type, also requires the employment relation's labor status to
        // be hired.
        QFilter hiredFilter = new QFilter("hrpi_empentrel.laborrelstatus.ishired", "=", "1");
        beforeF7SelectEvent.addCustomQFilter(hiredFilter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, AppRemRegSupEditPlugin.CLOSE_BACK_ID)) {
            // Each selected row's primary key is a post-relation id; the matching records replace
            // the whole origin grid. A null or empty return leaves the grid as it is.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null && !returnData.isEmpty()) {
                List<Object> relIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                DynamicObject[] empposorgrels = AppRemHRPIService.getEmpposorgrels(relIds);
                setIEntryEntity(empposorgrels);
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals("presubmit", operateKey)) {
            // If an earlier handler already cancelled presubmit, nothing more runs, so no flags
            // are set and no save is triggered.
            if (args.cancel) {
                return;
            }
            // checkMustInput returns true after it has shown its own message, so presubmit is
            // cancelled with that message as the only feedback.
            if (checkMustInput()) {
                args.setCancel(true);
                return;
            }
            // Flags are set before the save operation is invoked so that they are persisted; the
            // summary grid rows are deleted after the save call.
            getModel().setValue("affairstype","0");
            getModel().setValue("ispersubmit","1");
            getView().invokeOperation("save");
            getView().getModel().deleteEntryData("centryentity");
        }
        if (HRStringUtils.equals("save", operateKey)) {
            String billNO = (String) getModel().getValue("billno");
            // A number is drawn from the code rule only while billno is empty, so repeated saves
            // keep the first number assigned.
            if (HRStringUtils.isEmpty(billNO)) {
                // 获取编码规则
                String number = CodeRuleServiceHelper.getNumber("soecadm_appremreg", this.getModel().getDataEntity(), null);
                this.getModel().setValue("billno", number);
            }
        }
        if (HRStringUtils.equals("submit", operateKey)) {
            // 移除非拟任职岗位
            getView().getModel().setValue("movestatus",null);
            DynamicObjectCollection aentryEntity = getModel().getEntryEntity("aentryentity");
            List<DynamicObject> notAppJob = aentryEntity.stream().filter(entry -> HRStringUtils.equals(entry.getString("isappjob"), "0")).collect(Collectors.toList());
            aentryEntity.removeAll(notAppJob);
            setCEntryEntity();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals(operateKey, "submit")) {
            // A failed submit leaves the form as it is, in edit mode.
            if (!args.getOperationResult().isSuccess()) {
                return;
            }
            BillShowParameter formShowParameter = (BillShowParameter) getView().getFormShowParameter();
            // The same bill id is reopened in the current form in view status, and the custom
            // parameter isSucess=1 is passed to the reopened page.
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(formShowParameter.getPkId());
            billShowParameter.setBillStatus(BillOperationStatus.VIEW);
            billShowParameter.setFormId("soecadm_appremreg");
            billShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            billShowParameter.setStatus(OperationStatus.VIEW);
            billShowParameter.getCustomParams().put("isSucess","1");
            getView().showForm(billShowParameter);
        }
    }

    private void setQuitPersonMustInput() {
        // The flag is read as a Boolean and unboxed directly in the if test below.
        Boolean isLeaveAddRecord = (Boolean) getModel().getValue("isleaveaddrecord");
        EmployeeEdit personEdit = this.getView().getControl("quiteperson");
        // When the flag is on, quiteperson becomes required and is prefilled from the current
        // employee if one is chosen; when it is off, the field is only made optional and keeps its
        // value.
        if (isLeaveAddRecord) {
            personEdit.setMustInput(true);
            Object quiteperson = getModel().getValue("employee");
            if (!HRObjectUtils.isEmpty(quiteperson)) {
                getModel().setValue("quiteperson", quiteperson);
            }
        } else {
            personEdit.setMustInput(false);
        }
    }

    /**
     * Reapplies per-row locking from isappjob after binding, using the same field list as the
     * isappjob handler so that loaded rows behave like rows toggled by hand.
     */
    private void setAEntryEnable() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("aentryentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject entry = entryEntity.get(index);
            if (!HRStringUtils.equals("1", entry.getString("isappjob"))) {
                getView().setEnable(Boolean.FALSE, index, new String[]{"aappointtype",
                        "aapptreasongroup", "acompany", "aorg", "aposition", "ajob", "ajobgrade", "ajoblevel", "acadrecategory"});
            } else {
                getView().setEnable(Boolean.TRUE, index, new String[]{"aappointtype",
                        "aapptreasongroup", "acompany", "aorg", "aposition", "ajob", "ajobgrade", "ajoblevel", "acadrecategory"});
            }
        }
    }

    /**
     * Returns true when submission must be blocked. appremtype "0" and "1" require that every
     * flagged appointment row is complete and that at least one row is flagged; appremtype "0"
     * also requires at least one removal row flagged isremjob. For example, appremtype "1" with
     * two unflagged rows passes the first loop, then fails with the message asking for at least
     * one appointment. appremtype "2" or empty checks nothing and returns false.
     */
    private boolean checkMustInput() {

        // 申请任免类型为0或1时，校验拟任职信息
        String appremType = (String) getModel().getValue("appremtype");
        if (HRStringUtils.equals(appremType, "0") || HRStringUtils.equals(appremType, "1")) {
            DynamicObjectCollection aEntryEntity = getModel().getEntryEntity("aentryentity");
            for (DynamicObject entry : aEntryEntity) {
                // 是否拟任职
                boolean isAppJob = entry.getBoolean("isappjob");
                if (isAppJob) {
                    // Only the first incomplete flagged row triggers the tip; the method stops
                    // there, so later rows are not reported.
                    if (isFieldEmpty(entry)) {
                        getView().showTipNotification(ResManager.loadKDString("确认拟任职后，请填写“公司”、“部门”、“职位”、“岗位”、“干部类别”、“任免类型”。",
                                "AppRemRegSupEditPlugin_4", "sihc-soecadm-formplugin", new Object[0]));
                        return true;
                    }
                }
            }
            List<DynamicObject> appDyns = aEntryEntity.stream()
                    .filter(entry -> entry.getBoolean("isappjob"))
                    .collect(Collectors.toList());
            if (appDyns.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("请至少选择一个拟任职信息。", "AppRemRegSupEditPlugin_6", "sihc-soecadm-formplugin", new Object[0]));
                return true;
            }
        }
        // 申请任免类型为0时，校验是否选择了拟免职信息
        if (HRStringUtils.equals(appremType, "0")) {
            DynamicObjectCollection rEntryEntity = getModel().getEntryEntity("rentryentity");
            List<DynamicObject> appDyns = rEntryEntity.stream()
                    .filter(entry -> entry.getBoolean("isremjob"))
                    .collect(Collectors.toList());
            if (appDyns.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("请至少选择一个拟免职信息。", "AppRemRegSupEditPlugin_7", "sihc-soecadm-formplugin", new Object[0]));
                return true;
            }
        }


        return false;
    }

    /**
     * 校验拟任职字段是否为空
     */
    private boolean isFieldEmpty(DynamicObject entry) {
        // Type, company, org and cadre category are always required. The post pattern comes from
        // the header, not the row: pattern "1" also requires a position and pattern "2" also
        // requires a job. With an empty pattern, neither is required.
        Object aappointtype = entry.get("aappointtype");
        Object aCompany = entry.get("acompany");
        Object aOrg = entry.get("aorg");
        Object aCadreCategory = entry.get("acadrecategory");
        String apostPattern = (String) getModel().getValue("apostpattern");
        Object aPosition = entry.get("aposition");
        Object aJob = entry.get("ajob");
        return HRObjectUtils.isEmpty(aappointtype) || HRObjectUtils.isEmpty(aCompany) || HRObjectUtils.isEmpty(aOrg) ||
                HRObjectUtils.isEmpty(aCadreCategory) ||
                (HRStringUtils.equals(apostPattern, "1") && HRObjectUtils.isEmpty(aPosition)) ||
                (HRStringUtils.equals(apostPattern, "2") && HRObjectUtils.isEmpty(aJob));
    }

    /**
     * 拟任职分录字段均设为非必填
     */
    private void setAEntryEntityMustInput() {

        // Clears the platform must-input mark on the six appointment fields, so the platform's own
        // validation never rejects rows that are not being appointed.
        BasedataEdit aPointType = getControl("aappointtype");
        aPointType.setMustInput(false);
        BasedataEdit aCadreCategory = getControl("acadrecategory");
        aCadreCategory.setMustInput(false);
        BasedataEdit aCompany = getControl("acompany");
        aCompany.setMustInput(false);
        BasedataEdit aOrg = getControl("aorg");
        aOrg.setMustInput(false);
        BasedataEdit aPosition = getControl("aposition");
        aPosition.setMustInput(false);
        BasedataEdit ajob = getControl("ajob");
        ajob.setMustInput(false);
    }

    private void setCEntryEntity() {
        // Old summary rows are removed before the rebuild, so repeated submits never accumulate
        // duplicates.
        getView().getModel().deleteEntryData("centryentity");

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Rows are created between beginInit and endInit, and the view is refreshed explicitly
        // afterwards.
        model.beginInit();
        DynamicObjectCollection ientryEntity = model.getEntryEntity("ientryentity");
        DynamicObjectCollection rentryEntity = model.getEntryEntity("rentryentity");
        DynamicObjectCollection aentryEntity = model.getEntryEntity("aentryentity");

        // Origin rows are keyed by relation id; Collectors.toMap throws IllegalStateException if
        // two origin rows share an iempposorgrelid.
        Map<Long, DynamicObject> iEntryMap = ientryEntity.stream().collect(Collectors.toMap(ientry -> (Long) ientry.getLong("iempposorgrelid"), ientry -> ientry));
        List<Long> remEmpPosOrgIds = rentryEntity.stream().filter(rentry -> (HRStringUtils.equals(rentry.getString("isremjob"), "1")))
                .map(rentry -> (Long) rentry.getLong("rempposorgrelid")).collect(Collectors.toList());
        List<Long> appEmpPosOrgIds = aentryEntity.stream().filter(aentry -> (HRStringUtils.equals(aentry.getString("isappjob"), "1")))
                .map(aentry -> (Long) aentry.getLong("aempposorgrelid")).collect(Collectors.toList());

        // Origin rows already flagged for removal or appointment are dropped. For example, origin
        // ids {10, 11, 12}, with removal flag "1" on 11 and appointment flag "1" on 12, leave only
        // 10, which then follows the appointed rows in the summary.
        for (Long remEmpPosOrgId : remEmpPosOrgIds) {
            iEntryMap.remove(remEmpPosOrgId);
        }
        for (Long appEmpPosOrgId : appEmpPosOrgIds) {
            iEntryMap.remove(appEmpPosOrgId);
        }

        TableValueSetter vs = new TableValueSetter();
        for (String s : CENTRY_FIELD) {
            vs.addField(s);
        }

        boolean hasMainPost = false;
        for (DynamicObject aentry : aentryEntity) {
            String isAppJob = aentry.getString("isappjob");
            if (HRStringUtils.equals(isAppJob, "1")) {
                // Appointed rows take their post pattern from the header apostpattern, not from
                // the row, and they come first in grid order.
                vs.addRow(aentry.get("acompany.id"), aentry.get("aorg.id"),
                        model.getValue("apostpattern"), aentry.get("aposition.id"),
                        aentry.get("ajob.id"), aentry.get("apostype.id"), aentry.getString("isamainpost"));
                if (HRStringUtils.equals("1", aentry.getString("isamainpost"))) {
                    hasMainPost = true;
                }
            }
        }
        // If any appointed row is a main post, every remaining origin row is written with main
        // flag "0"; otherwise each keeps its own isimainpost. Origin rows follow the map's
        // iteration order, not the grid order.
        String ismainPost = "0";
        for (DynamicObject ientry : iEntryMap.values()) {
            if (hasMainPost) {
                ismainPost = "0";
            } else {
                ismainPost = ientry.getString("isimainpost");
            }
            vs.addRow(ientry.get("icompany.id"), ientry.get("iorg.id"),
                    ientry.get("ipostpattern"), ientry.get("iposition.id"),
                    ientry.get("ijob.id"), ientry.get("ipostype.id"), ismainPost);
        }
        model.batchCreateNewEntryRow("centryentity", vs);
        model.endInit();
        getView().updateView("centryentity");
        // Column visibility is derived from the freshly created rows, so it must run after
        // batchCreateNewEntryRow.
        cEntryEntityVisible();
        getView().updateView("centryentity");
    }

    private void setIEntryEntity(DynamicObject[] empposorgrels) {
        // The grid is cleared first, so an empty array leaves an empty origin grid.
        getModel().deleteEntryData("ientryentity");
        if (empposorgrels.length == 0) {
            return;
        }
        // Records are written in empSorted order: main posts first, then the other two post-type
        // groups, newest first.
        List<DynamicObject> empposrelList = empSorted(empposorgrels);
        getModel().batchCreateNewEntryRow("ientryentity", empposorgrels.length);

        for (int index = 0; index < empposrelList.size(); index++) {
            DynamicObject empposorgrel = empposrelList.get(index);
            getModel().setValue("icompany", empposorgrel.get("company"), index);
            getModel().setValue("iorg", empposorgrel.get("adminorg"), index);
            // A position yields pattern "1" and a job alone yields pattern "2"; with neither, the
            // pattern and post fields stay unset.
            if (Objects.nonNull(empposorgrel.get("position"))) {

                getModel().setValue("iposition", empposorgrel.get("position"), index);
                getModel().setValue("ipostpattern", "1", index);

            } else if (Objects.nonNull(empposorgrel.get("job"))) {

                getModel().setValue("ijob", empposorgrel.get("job"), index);
                getModel().setValue("ipostpattern", "2", index);
            }
            getModel().setValue("ipostype", empposorgrel.get("postype"), index);
            getModel().setValue("isimainpost", empposorgrel.getBoolean("isprimary") ? "1" : "0", index);
            Long empPosOrgRelId = empposorgrel.getLong("id");
            getModel().setValue("iempposorgrelid", empPosOrgRelId, index);
        }
    }

    /**
     * Same filling as setIEntryEntity, but for appointment-removal relation records: the main flag
     * comes from isprimappoint and iempposorgrelid stores the record's own id.
     */
    private void setIEntryEntityWithAppRemRel(DynamicObject[] appRemRels) {
        getModel().deleteEntryData("ientryentity");
        if (appRemRels.length == 0) {
            return;
        }
        List<DynamicObject> appremRelList = empSorted(appRemRels);
        getModel().batchCreateNewEntryRow("ientryentity", appRemRels.length);
        for (int index = 0; index < appremRelList.size(); index++) {
            DynamicObject appRemRel = appremRelList.get(index);
            getModel().setValue("icompany", appRemRel.get("company"), index);
            getModel().setValue("iorg", appRemRel.get("adminorg"), index);
            if (Objects.nonNull(appRemRel.get("position"))) {

                getModel().setValue("iposition", appRemRel.get("position"), index);
                getModel().setValue("ipostpattern", "1", index);

            } else if (Objects.nonNull(appRemRel.get("job"))) {

                getModel().setValue("ijob", appRemRel.get("job"), index);
                getModel().setValue("ipostpattern", "2", index);

            }
            getModel().setValue("ipostype", appRemRel.get("postype"), index);
            getModel().setValue("isimainpost", appRemRel.getBoolean("isprimappoint") ? "1" : "0", index);
            getModel().setValue("iempposorgrelid", appRemRel.getLong("id"), index);
        }
    }

    private void initEntry() {
        // All three grids are cleared first, so a cleared person also leaves them empty.
        getModel().deleteEntryData("ientryentity");
        getModel().deleteEntryData("rentryentity");
        getModel().deleteEntryData("aentryentity");
        Object employee = getModel().getValue("employee");
        Long employeeId = getId(employee);
        // Order matters: the appointment grid must be filled before the origin grid, because
        // initIEntryEntity excludes relation ids already flagged there.
        if (!employeeId.equals(0L)) {
            setREntrtyEntity(employeeId);
            setAENtryEntity(employeeId);
            this.initIEntryEntity(employeeId);
        } else {
            // With no person, an empty set makes setComboItems offer both post patterns.
            setComboItems(Sets.newHashSetWithExpectedSize(16));
        }
    }

    /**
     * 初始化原单位岗位信息
     */
    private void initIEntryEntity(Long employeeId) {
        // Cadres get their origin posts from appointment-removal relations; non-cadres get them
        // from post relations. In both cases, relations whose appointment row has isappjob "1" are
        // excluded.
        boolean isCadre = PersonExternalService.isCadre(employeeId);
        DynamicObject[] allBusinessStatusEmpOrgRel = AppRemHRPIService.getAllBusinessStatusEmpOrgRel(employeeId);
        //查询已拟任职岗位信息
        DynamicObjectCollection aentryEntity = this.getModel().getEntryEntity("aentryentity");
        List<Long> appRelIds = aentryEntity.stream().filter(entry -> {
            return (HRStringUtils.equals("1", entry.getString("isappjob")));
        }).map(entry -> {
            return Long.valueOf(entry.getLong("aempposorgrelid"));
        }).collect(Collectors.toList());
        // 判断是不是干部
        if (isCadre) {
            // 干部取未拟任职的任免关系作为原单位岗位
            List<DynamicObject> appRemList = new ArrayList<>(16);
            // For cadres, the relations come from MOTION_PRE_SERVICE, and each is matched on its
            // empposrel.id against the appointed relation ids.
            List<DynamicObject> relList = MOTION_PRE_SERVICE.sortedAppRemRelList(employeeId);
            if (!CollectionUtils.isEmpty(relList)) {
                List<DynamicObject> filterList = relList.stream().filter(appRem -> {
                    Long empposrelId = appRem.getLong("empposrel.id");
                    return !appRelIds.contains(empposrelId);
                }).collect(Collectors.toList());
                appRemList.addAll(filterList);
            }
            // 赋值给原单位岗位
            setIEntryEntityWithAppRemRel(appRemList.toArray(new DynamicObject[]{}));
        } else {
            // 非干部取开始日期最大的有效全职岗位（无有效时取已结束的），再加上有效的兼职岗位
            List<DynamicObject> relList = Lists.newArrayListWithCapacity(16);
            // For non-cadres, at most one INT_ONETHOONE relation is taken: the unexpired one with
            // the latest start date, falling back to the latest expired one when none is
            // unexpired.
            addRelList(allBusinessStatusEmpOrgRel, Boolean.TRUE, appRelIds, relList);
            if (relList.isEmpty()) {
                addRelList(allBusinessStatusEmpOrgRel, Boolean.FALSE, appRelIds, relList);
            }
            // Every unexpired INT_ONETHOTWE relation that is not appointed is added after it. For
            // example, two open INT_ONETHOTWE rows and one appointed INT_ONETHOTWE row give two
            // rows here.
            List<DynamicObject> empposrelList = Arrays.stream(allBusinessStatusEmpOrgRel).filter(rel -> {
                return INT_ONETHOTWE.equals(rel.getLong("postype.id"));
            }).filter(rel -> {
                return rel.getDate("enddate") == null
                    || !DateUtils.comepareDayDate(rel.getDate("enddate"), new Date());
            }).filter(rel -> {
                return !appRelIds.contains(rel.getLong("id"));
            }).collect(Collectors.toList());
            // 所有兼职
            relList.addAll(empposrelList);
            setIEntryEntity(relList.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * Adds at most one record to relList: among INT_ONETHOONE relations not in appRelIds, the one
     * with the greatest startdate that passes the chosen predicate. A relation counts as expired
     * when it has an enddate and comepareDayDate(enddate, now) is true; isEffective TRUE keeps the
     * others and FALSE keeps only these.
     */
    private static void addRelList(DynamicObject[] allBusinessStatusEmpOrgRel, Boolean isEffective,
                                   List<Long> appRelIds, List<DynamicObject> relList) {
        // predicateTrue：结束日期为空或未到期；predicateFalse：已到期
        Predicate<DynamicObject> predicateFalse = rel -> {
            return rel.getDate("enddate") != null
                && DateUtils.comepareDayDate(rel.getDate("enddate"), new Date());
        };
        Predicate<DynamicObject> predicateTrue = rel -> {
            return rel.getDate("enddate") == null
                || !DateUtils.comepareDayDate(rel.getDate("enddate"), new Date());
        };
        // 全职岗位中取开始日期最大的一条
        Arrays.stream(allBusinessStatusEmpOrgRel).filter(rel -> {
            return AppRemRegConstants.INT_ONETHOONE.equals(rel.getLong("postype.id"));
        }).filter(isEffective ? predicateTrue : predicateFalse).filter(rel -> {
            return !appRelIds.contains(rel.getLong("id"));
        }).max(Comparator.comparing(rel -> {
            return rel.getDate("startdate");
        })).ifPresent(relList::add);
    }

    private void setAENtryEntity(Long employeeId) {
        // The page-cache flag is set before the grid is cleared. It is removed only on the path
        // that fills rows; the early returns below leave it in place.
        getView().getPageCache().put("isAddRecord", "1");
        getModel().deleteEntryData("aentryentity");
        // 申请任免类型为2时，不赋默认值
        String appremType = (String) getModel().getValue("appremtype");
        // Application type "2" leaves the appointment grid empty and does not touch the combo
        // options.
        if (HRStringUtils.equals(appremType, "2")) {
            return;
        }
        DynamicObject[] appEmpOrgRels = AppRemHRPIService.getValidBusinessStatusEmpOrgRel(employeeId);
        if (appEmpOrgRels.length == 0) {
            return;
        }
        // 排除任免状态已到期的岗位
        List<Long> empposrelIds = Arrays.stream(appEmpOrgRels).map(rel -> rel.getLong("id")).collect(Collectors.toList());
        // Relations with an expired appointment-removal status are excluded from both the combo
        // options and the rows.
        List<Long> expireStatusRelIds = AppRemHRPIService.getExpireStatusAppRemRel(empposrelIds);
        Set<String> patternSets = Arrays.stream(appEmpOrgRels).filter(rel ->
            !expireStatusRelIds.contains(rel.getLong("id"))).map(this::transApositiontype).collect(Collectors.toSet());
        // 加载可选岗位类型的下拉项
        setComboItems(patternSets);
        //下拉选中哪个item就显示哪些岗位
        String aPostPattern = (String) getModel().getValue("apostpattern");
        // With no pattern selected yet, the options are set but the grid stays empty until the
        // user picks one; the apostpattern handler then calls back in here.
        if (HRStringUtils.isEmpty(aPostPattern)) {
            return;
        }
        // 过滤到期的岗位及与所选岗位类型不符的岗位
        List<DynamicObject> collect = Arrays.stream(appEmpOrgRels).filter(rel ->
            !expireStatusRelIds.contains(rel.getLong("id"))).filter(rel ->
            HRStringUtils.equals(transApositiontype(rel), aPostPattern)).collect(Collectors.toList());
        if (collect.isEmpty()) {
            return;
        }
        // Rows are created first so that the defaults can be applied to every row before the
        // per-row fields are written.
        getModel().batchCreateNewEntryRow("aentryentity", collect.size());
        // 任免类型和申请免职原因赋值
        setEntryAppRemTypeAndAppRemReasonWhenOnlyOne();
        getView().getPageCache().put("isAddRecord", "1");
        //list设置排序
        List<DynamicObject> empposrelList = empSorted(collect.toArray(new DynamicObject[0]));
        // tag always equals index, so sorted record i fills row i.
        int tag = 0;
        for (int index = 0; index < empposrelList.size(); index++) {
            DynamicObject empOrgRel = empposrelList.get(index);
            String aPositionType = transApositiontype(empOrgRel);
            setAEntryFieldValue(empOrgRel, tag, aPositionType);
            tag++;
        }
        getView().getPageCache().remove("isAddRecord");
    }

    /**
     * Maps a relation to a post pattern. A position gives "1" even when a job is also present, a
     * job alone gives "2", and neither gives "". For example, position null and job set yields
     * "2".
     */
    private String transApositiontype(DynamicObject appEmpOrgRel) {
        String aPositionType;
        if (appEmpOrgRel.get("position") != null && appEmpOrgRel.get("job") != null) {
            aPositionType = "1";
        } else if (appEmpOrgRel.get("position") != null) {
            aPositionType = "1";
        } else if (appEmpOrgRel.get("job") != null) {
            aPositionType = "2";
        } else {
            aPositionType = "";
        }
        return aPositionType;
    }

    /**
     * 任免类型和任免原因仅有一个时赋默认值
     */
    private void setEntryAppRemTypeAndAppRemReasonWhenOnlyOne() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("aentryentity");

        // Defaults are looked up with "1" and applied only when exactly one candidate exists. With
        // two appointment types, for example, aappointtype stays empty for the user to choose.
        DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("1");
        DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("1");
        if (kd.bos.util.CollectionUtils.isNotEmpty(entryEntity)) {
            if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                for (int index = 0; index < entryEntity.size(); index++) {
                    getModel().setValue("aappointtype", appointType[0].get("id"), index);
                }
            }
            if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                for (int index = 0; index < entryEntity.size(); index++) {
                    getModel().setValue("aapptreasongroup", apptReasonGroup[0].get("id"), index);
                }
            }
        }
    }

    /**
     * Fills one appointment row from a post relation. Only the field matching the pattern is
     * written, compared against PostPatterEnum numbers; the other post field keeps its current
     * value.
     */
    private void setAEntryFieldValue(DynamicObject empOrgRel, int tag, String aPositionType) {
        getModel().setValue("acompany", empOrgRel.get("company"), tag);
        getModel().setValue("aorg", empOrgRel.get("adminorg"), tag);

        if (HRStringUtils.equals(aPositionType, PostPatterEnum.POSITION.getNumber())) {
            getModel().setValue("aposition", empOrgRel.get("position"), tag);
        } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.JOB.getNumber())) {
            getModel().setValue("ajob", empOrgRel.get("job"), tag);
        }
        getModel().setValue("apostype", empOrgRel.get("postype"), tag);
        getModel().setValue("isamainpost", empOrgRel.getBoolean("isprimary") ? "1" : "0", tag);
        Long empPosOrgRelId = empOrgRel.getLong("id");
        getModel().setValue("aempposorgrelid", empPosOrgRelId, tag);
        // 原岗位下的干部类别赋值
        DynamicObject appointRemoveRelDyn = AppRemHRPIService.getAppointRemoveRelDyn(empPosOrgRelId);
        if (!HRObjectUtils.isEmpty(appointRemoveRelDyn)) {
            DynamicObject cadrecat = appointRemoveRelDyn.getDynamicObject("cadrecat");
            if (!HRObjectUtils.isEmpty(cadrecat)) {
                getModel().setValue("acadrecategory", cadrecat, tag);
            } else {
                getModel().setValue("acadrecategory", null, tag);
            }
        } else {
            getModel().setValue("acadrecategory", null, tag);
        }
    }

    /**
     * 设置下拉框可选项目
     *
     * @param patternSets 可选岗位类型，1：岗位，2：职位；为空时两项都可选
     */
    private void setComboItems(Set<String> patternSets) {
        // Always builds the option list from scratch, so earlier options never linger.
        List<ComboItem> comboItems = new ArrayList<>(3);
        ComboItem positionItem = new ComboItem();
        positionItem.setCaption(new LocaleString(ResManager.loadKDString("岗位", "AppRemRegSupEditPlugin_1", "sihc-soecadm-formplugin", new Object[0])));
        positionItem.setValue("1");
        ComboItem jobItem = new ComboItem();
        jobItem.setCaption(new LocaleString(ResManager.loadKDString("职位", "AppRemRegSupEditPlugin_2", "sihc-soecadm-formplugin", new Object[0])));
        jobItem.setValue("2");
        // An empty set offers both options; otherwise only "1" and "2" are offered, as contained
        // in the set.
        if (patternSets.isEmpty()) {
            comboItems.add(positionItem);
            comboItems.add(jobItem);
        } else {
            if (patternSets.contains("1")) {
                comboItems.add(positionItem);
            }
            if (patternSets.contains("2")) {
                comboItems.add(jobItem);
            }
        }
        ComboEdit postPattern = (ComboEdit) this.getView().getControl("apostpattern");
        // Only the option list is replaced; the current apostpattern value is not changed here.
        postPattern.setComboItems(comboItems);
    }

    private void setREntrtyEntity(Long employeeId) {
        // 申请任免类型为1时，不赋默认值
        String appremType = (String) getModel().getValue("appremtype");
        // Application type "1" gets no removal rows. The grid is not cleared here; initEntry
        // clears it before calling.
        if (HRStringUtils.equals(appremType, "1")) {
            return;
        }
        DynamicObject[] appRemRels = AppRemHRPIService.getSupAppRemRel(employeeId);
        if (appRemRels.length == 0) {
            return;
        }
        getModel().batchCreateNewEntryRow("rentryentity", appRemRels.length);
        // 免职的任免类型和任免原因
        DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("2");
        DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("2");
        List<DynamicObject> appRemRelList = empSorted(appRemRels);
        for (int index = 0; index < appRemRelList.size(); index++) {
            DynamicObject appRemRel = appRemRelList.get(index);
            getModel().setValue("rcompany", appRemRel.get("company"), index);
            getModel().setValue("rorg", appRemRel.get("adminorg"), index);
            if (Objects.nonNull(appRemRel.get("position"))) {

                getModel().setValue("rposition", appRemRel.get("position"), index);
                getModel().setValue("rpostpattern", "1", index);

            } else if (Objects.nonNull(appRemRel.get("job"))) {

                getModel().setValue("rjob", appRemRel.get("job"), index);
                getModel().setValue("rpostpattern", "2", index);

            }
            getModel().setValue("rpostype", appRemRel.get("postype"), index);
            getModel().setValue("isrmainpost", appRemRel.getBoolean("isprimappoint") ? "1" : "0", index);
            getModel().setValue("rcadrecategory", appRemRel.get("cadrecat"), index);
            // rdepemp is filled from the linked post relation's assignment when that relation is
            // found; otherwise it stays empty.
            Long empposrelId = appRemRel.getLong("empposrel.id");
            DynamicObject empposorgrelDynWithId = AppRemHRPIService.getEmpposorgrelDynWithId(empposrelId);
            if (!HRObjectUtils.isEmpty(empposorgrelDynWithId)) {
                getModel().setValue("rdepemp", empposorgrelDynWithId.get("assignment"), index);
            }
            // The stored id is the appointment-removal record's own id, which setCEntryEntity
            // matches against origin ids.
            getModel().setValue("rempposorgrelid", appRemRel.getLong("id"), index);
            if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                getModel().setValue("rappointtype", appointType[0].get("id"), index);
            }
            if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                getModel().setValue("rapptreasongroup", apptReasonGroup[0].get("id"), index);
            }
        }
    }

    /**
     * 员岗信息list排序
     *
     * @param empOrgRels 实体list
     */
    private List<DynamicObject> empSorted(DynamicObject[] empOrgRels) {
        //员岗信息list排序存放
        List<DynamicObject> listEmpposorgrelsSorted = new ArrayList<>(10);
        //员岗信息list-主岗存放
        List<DynamicObject> primaryList = new ArrayList<>(10);
        //员岗信息list-全职存放
        List<DynamicObject> fullTimeList = new ArrayList<>(10);
        //员岗信息list-兼职存放
        List<DynamicObject> partTimeList = new ArrayList<>(10);

        // Splits records into three groups: main posts in input order, non-main INT_ONETHOONE, and
        // non-main INT_ONETHOTWE. The last two are sorted by startdate, newest first. Non-main
        // records of any other post type are dropped. For example, [T2 older, T1 newer, main M, O1
        // older] with T = INT_ONETHOTWE and O = INT_ONETHOONE gives [M, O1, T1, T2].
        for (DynamicObject listEmpposorgrel : empOrgRels) {
            //是否主岗
            boolean isPrimary = false;
            //是否为任免关系数据
            if ("hrpi_appointremoverel".equals(listEmpposorgrel.getDataEntityType().getName())) {
                boolean isPrimAppoint = listEmpposorgrel.getBoolean("isprimappoint");
                if (isPrimAppoint) {
                    isPrimary = true;
                    primaryList.add(listEmpposorgrel);
                }
            } else {
                isPrimary = listEmpposorgrel.getBoolean("isprimary");
                if (isPrimary) {
                    primaryList.add(listEmpposorgrel);
                }
            }

            Long posType = listEmpposorgrel.getLong("postype.id");
            if (posType.equals(INT_ONETHOONE) && !isPrimary) {
                fullTimeList.add(listEmpposorgrel);
            } else if (posType.equals(INT_ONETHOTWE) && !isPrimary) {
                partTimeList.add(listEmpposorgrel);
            }
        }
        //全职按照开始时间倒序排序
        List<DynamicObject> fullTimeListSorted = fullTimeList.stream().
                sorted(Comparator.comparing(emp -> emp.getDate("startdate"))).collect(Collectors.toList());
        // Reversing an ascending sort gives newest first; records with equal start dates end up in
        // reverse input order.
        Collections.reverse(fullTimeListSorted);
        //兼职按照开始时间倒序排序
        List<DynamicObject> partTimeListSorted = partTimeList.stream().
                sorted(Comparator.comparing(emp -> emp.getDate("startdate"))).collect(Collectors.toList());
        Collections.reverse(partTimeListSorted);

        //重新排序后的list（主岗+倒序的全职+倒序的兼职）
        listEmpposorgrelsSorted.addAll(primaryList);
        listEmpposorgrelsSorted.addAll(fullTimeListSorted);
        listEmpposorgrelsSorted.addAll(partTimeListSorted);

        return listEmpposorgrelsSorted;
    }
    /**
     * Accepts a raw id or a loaded record. Anything else, including null, yields 0, which every
     * caller treats as no person selected.
     */
    private Long getId(Object obj) {
        if (obj instanceof Long) {
            return (Long) obj;
        } else if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        }
        return 0L;
    }

    /**
     * Visibility is set per column, not per row. cposition is shown if any row has pattern "1",
     * cjob is shown if any row has any other pattern, and with no rows both stay hidden.
     */
    private void cEntryEntityVisible() {
        DynamicObjectCollection cEntryEntity = getModel().getEntryEntity("centryentity");
        // 默认全隐藏
        getView().setVisible(Boolean.FALSE, new String[]{"cposition", "cjob"});
        for (DynamicObject entry : cEntryEntity) {
            String postPattern = entry.getString("cpostpattern");
            if ("1".equals(postPattern)) {
                getView().setVisible(Boolean.TRUE, new String[]{"cposition"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"cjob"});
            }
        }
    }
}
