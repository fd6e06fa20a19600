/*
 * Drives an entry form for registering appointments and removals, keeping the per-row fields of
 * the aentryentity grid consistent while the user edits. registerListener attaches this class to
 * the basedata fields, and beforeF7Select narrows each field's selection list by the user's
 * permitted admin orgs, the row's org or a type code. propertyChanged clears or defaults dependent
 * fields, rebuilds the rentryentity and ientryentity grids, and recomputes affairstype. Page cache
 * entries keyed by a field name, sometimes with the row index added, make one property change skip
 * its handling. initOrgProcess adds an org-process reminder tip to both the employee field and the
 * cadrefile field.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.helper.SOECADMOrgProcessServiceHelper;
import kd.sdk.sihc.soecadm.business.helper.args.OrgProcessDTO;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.external.PersonExternalService;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.process.OrgProcessHandleDomainService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Implementing BeforeF7SelectListener lets registerListener pass this instance to every basedata
 * field, so all of their F7 openings arrive in the single beforeF7Select method.
 */
public final class AppRemEntryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AppRemRegConstants {
    private static final Log LOG = LogFactory.getLog(AppRemEntryPlugin.class);
    /**
     * Shared by all form instances; it verifies the chosen employee and rebuilds the pending
     * entries for that employee.
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = new AppRemRegFormService();
    /**
     * Looked up once when the class loads and then shared; it supplies process lookups, the
     * process rule and the reminder text for initOrgProcess.
     */
    private static final OrgProcessHandleDomainService ORGPROCESS_HANDLEDOMAIN_SERVICE = ServiceFactory.getService(OrgProcessHandleDomainService.class);
    /**
     * Gives the candidate appointment types for a code: "1" feeds the aappointtype field and "2"
     * feeds the rappointtype field.
     */
    private static final AppointTypeQueryService APPOINT_TYPE_QUERY_SERVICE = ServiceFactory.getService(AppointTypeQueryService.class);
    private static final ApptReasonGroupQueryService APPT_REASON_GROUP_QUERY_SERVICE = ServiceFactory.getService(ApptReasonGroupQueryService.class);

    public static final String AENTRYENTITY_NEW = "aentryentity_new";
    public static final String AENTRYENTITY_DEL = "aentryentity_del";
    /**
     * Prefix of a page cache key that ends in a row index; isPositionRepeat sets it so that the
     * aorg branch of propertyChanged keeps that row's position instead of clearing it.
     */
    public static final String IS_WRITE_BACK_2 = "isWriteBack2";

    private static final AppRemRegService APP_REM_REG_SERVICE = ServiceFactory.getService(AppRemRegService.class);

    @Override
    public void registerListener(EventObject evt) {
        // Wires click handling for the entry add and delete buttons, then the F7 listeners for
        // each basedata field.
        super.registerListener(evt);
        // 注册分录新增、删除按钮的点击事件
        addClickListeners(AENTRYENTITY_NEW, AENTRYENTITY_DEL);

        // If a control key is missing from the form, getControl returns nothing and the following
        // add call fails, so these keys must match the form's fields.
        BasedataEdit aCompany = getView().getControl("acompany");
        aCompany.addBeforeF7SelectListener(this);

        BasedataEdit aOrg = getView().getControl("aorg");
        aOrg.addBeforeF7SelectListener(this);

        BasedataEdit aPosition = getView().getControl("aposition");
        aPosition.addBeforeF7SelectListener(this);

        BasedataEdit aJob = getView().getControl("ajob");
        aJob.addBeforeF7SelectListener(this);

        BasedataEdit aJobLevel = getView().getControl("ajoblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        // Job level and grade are also filled per row by setJobLevelAndGradeDefaultValue after a
        // position or job change.
        aJobLevel.setF7BatchFill(false);

        BasedataEdit aJobGrade = getView().getControl("ajobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
        aJobGrade.setF7BatchFill(false);

        BasedataEdit rAppointType = getView().getControl("rappointtype");
        rAppointType.addBeforeF7SelectListener(this);

        BasedataEdit aAppointType = getView().getControl("aappointtype");
        aAppointType.addBeforeF7SelectListener(this);

        BasedataEdit rApptReasonGroup = getView().getControl("rapptreasongroup");
        rApptReasonGroup.addBeforeF7SelectListener(this);

        BasedataEdit aApptReasonGroup = getView().getControl("aapptreasongroup");
        aApptReasonGroup.addBeforeF7SelectListener(this);

        BasedataEdit cadreEdit = getView().getControl("cadrefile");
        cadreEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject evt) {
        // Runs before data reaches the view, so the mandatory flags and the initial row exist when
        // the form first renders.
        super.beforeBindData(evt);

        // 设置岗位与职务是否必填
        setFieldMustInput();

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("aentryentity");
        // There is always at least one aentryentity row; beforeDoOperation keeps that true by
        // refusing to delete every row.
        if (entryEntity == null || entryEntity.isEmpty()) {
            getModel().batchCreateNewEntryRow("aentryentity", 1);
        }

        // affairstype is derived from the whole bill, so it is recalculated on load in case the
        // values it depends on changed.
        String appRemRegAffairstype = APP_REM_REG_SERVICE.getAppRemRegAffairstype(getModel().getDataEntity(true));
        getModel().setValue("affairstype", appRemRegAffairstype);

        // Called right after the write so that it applies to the affairstype value just set.
        FormBizChangeUtils.setBizChanged(getModel().getDataEntity(true), "affairstype");

        // 组织流程任免提醒
        initOrgProcess(false);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // Enablement is view state rather than model data, so it is applied per rentryentity row
        // once those rows are bound.
        super.afterBindData(eventObject);

        // 根据是否兼免设置受聘任职类型、受聘任职理由类是否可填写
        setREntryEnable();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // A save can leave the grid empty; one row is added back unless the bill is a history
        // record, which is marked by isaddrecord.
        if (HRStringUtils.equals(operateKey, "save")) {
            // 任免明细添加一行数据
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("aentryentity");
            boolean isAddRecord = (boolean) getModel().getValue("isaddrecord");
            if (!isAddRecord && (entryEntity == null || entryEntity.isEmpty())) {
                getModel().batchCreateNewEntryRow("aentryentity", 1);
            }
        } else if (HRStringUtils.equals(operateKey, "newentry")) {
            // The added row is the last one, and that is the row
            // setEntryAppRemTypeAndAppRemReasonWhenOnlyOne fills.
            setEntryAppRemTypeAndAppRemReasonWhenOnlyOne();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        final DynamicObjectCollection ientryEntity = getModel().getEntryEntity("ientryentity");
        final DynamicObjectCollection aEntryEntity = getModel().getEntryEntity("aentryentity");
        // 监控行事件
        int currentRowIndex = args.getChangeSet()[0].getRowIndex();
        // 人员信息
        if ("employee".equals(name)) {
            // The old tips are hidden first so that a reminder about the previous person does not
            // remain visible.
            BasedataEdit employeeEdit = getView().getControl("employee");
            employeeEdit.hideTips();
            BasedataEdit cadreEdit = getView().getControl("cadrefile");
            cadreEdit.hideTips();
            if (!HRObjectUtils.isEmpty(getModel().getValue("employee"))) {
                // 验证是否是待任免人员
                DynamicObject employee = (DynamicObject) getModel().getValue("employee");
                String optName = ResManager.loadKDString("选择待任免人员", "AppRemEntryPlugin_7", "sihc-soecadm-formplugin", new Object[0]);
                String appId = AppMetadataCache.getAppInfo("soecadm").getId();
                // When verification fails, employee and cadrefile are both cleared and the method
                // returns, so no entry rebuild or reminder runs for a rejected person.
                boolean verifyResult = APP_REM_REG_FORM_SERVICE.verifyCertByEmployee(getView(), appId, getView().getEntityId(), employee, optName);
                if (!verifyResult) {
                    getModel().setValue("employee", null);
                    getModel().setValue("cadrefile", null);
                    return;
                }
            }
            // 重新初始化待任免分录
            initEntryEntity();

            // 校验组织流程任免提醒
            initOrgProcess(true);
        } else if (HRStringUtils.equals("isremjob", name)) {
            // 是否免职
            if (args.getChangeSet()[0].getNewValue() != null) {
                // 是否免职：1兼免
                if (!HRStringUtils.equals("1", args.getChangeSet()[0].getNewValue().toString())) {
                    // 免职，受聘任职类型、受聘任职理由类不能填写
                    getView().setEnable(false, args.getChangeSet()[0].getRowIndex(), "rappointtype");
                    getView().setEnable(false, args.getChangeSet()[0].getRowIndex(), "rapptreasongroup");
                    getModel().setValue("rappointtype", null, args.getChangeSet()[0].getRowIndex());
                    getModel().setValue("rapptreasongroup", null, args.getChangeSet()[0].getRowIndex());
                } else {
                    // 兼免，受聘任职类型、受聘任职理由类可填写
                    getView().setEnable(true, args.getChangeSet()[0].getRowIndex(), "rappointtype");
                    getView().setEnable(true, args.getChangeSet()[0].getRowIndex(), "rapptreasongroup");
                    // Code "2" is also the code beforeF7Select uses for the r-fields. A field is
                    // defaulted only when exactly one candidate exists; with none or several it
                    // stays empty for the user to pick.
                    DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("2");
                    DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("2");
                    if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1){
                        getModel().setValue("rappointtype", appointType[0].get("id"), args.getChangeSet()[0].getRowIndex());
                    }
                    if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1){
                        getModel().setValue("rapptreasongroup", apptReasonGroup[0].get("id"), args.getChangeSet()[0].getRowIndex());
                    }
                }
            }
        } else if ("aorg".equals(name)) {
            //判断是初始化还是手动改变，是代码赋值还是界面修改
            if (!HRStringUtils.isEmpty(getPageCache().get("aorg" + currentRowIndex))) {
                getPageCache().remove("aorg" + currentRowIndex);
                return;
            }
            String isWriteBack2 = getView().getPageCache().get(IS_WRITE_BACK_2 + currentRowIndex);
            String isAddRecord = getView().getPageCache().get("isAddRecord");
            // On a plain org change the row's position is cleared, because it may not belong to
            // the new org. When the write-back flag is present, the position stays and only the
            // flag is removed. For example, on row 0 with org A, choosing a non-standard position
            // of org B makes isPositionRepeat store "isWriteBack20" and set aorg to B; this branch
            // then finds the flag, keeps the position and fills acompany from B.
            if (isWriteBack2 == null && HRStringUtils.isEmpty(isAddRecord)) {
                getModel().setValue("aposition", null, currentRowIndex);
            } else {
                getView().getPageCache().remove(IS_WRITE_BACK_2 + currentRowIndex);
            }
            DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("aorg");
            // The row's company always follows its org's belongcompany; clearing the org clears
            // the company and the position too.
            if (aOrg != null) {
                getModel().setValue("acompany", aOrg.getDynamicObject("belongcompany"), currentRowIndex);
            } else {
                getModel().setValue("acompany", null, currentRowIndex);
                getModel().setValue("aposition", null, currentRowIndex);
            }
        } else if ("apostpattern".equals(name)) {
            // The post pattern decides whether position or job is mandatory, so every row is
            // discarded and one empty row is created before the mandatory flags are reapplied.
            if (!HRStringUtils.isEmpty(getPageCache().get("apostpattern"))) {
                getPageCache().remove("apostpattern");
                return;
            }
            // 岗位模式更改时，删除所有行，并新增一个新的空行。
            getModel().deleteEntryData("aentryentity");
            getModel().batchCreateNewEntryRow("aentryentity", 1);

            //设置任免类别和任免事由，配置里只有一个值时，默认取该值
            setEntryAppRemTypeAndAppRemReasonWhenOnlyOne();

            // 根据岗位模式更改是否必填
            setFieldMustInput();
        } else if ("appremmethod".equals(name)) {
            // As with the post pattern, any change of method resets the grid to one empty row, and
            // that row receives the single-candidate defaults.
            if (!HRStringUtils.isEmpty(getPageCache().get("appremmethod"))) {
                getPageCache().remove("appremmethod");
                return;
            }
            // 任免方式更改时，删除所有行，并新增一个新的空行。
            getModel().deleteEntryData("aentryentity");
            getModel().batchCreateNewEntryRow("aentryentity", 1);

            //设置任免类别和任免事由，配置里只有一个值时，默认取该值
            setEntryAppRemTypeAndAppRemReasonWhenOnlyOne();
        } else if ("aposition".equals(name)) {
            if (!HRStringUtils.isEmpty(getPageCache().get("aposition" + currentRowIndex))) {
                getPageCache().remove("aposition" + currentRowIndex);
                return;
            }
            // Level and grade depend on the position, so they are cleared first. isPositionRepeat
            // may then rewrite the row's org, and the defaults are computed last.
            getModel().setValue("ajoblevel", null, currentRowIndex);
            getModel().setValue("ajobgrade", null, currentRowIndex);
            if (getModel().getValue("aposition") != null) {
                isPositionRepeat(aEntryEntity, currentRowIndex);
            }

            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("ajob".equals(name)) {
            if (!HRStringUtils.isEmpty(getPageCache().get("ajob" + currentRowIndex))) {
                getPageCache().remove("ajob" + currentRowIndex);
                return;
            }
            // A job change invalidates the level and grade in the same way, but it never touches
            // the row's org.
            getModel().setValue("ajoblevel", null, currentRowIndex);
            getModel().setValue("ajobgrade", null, currentRowIndex);
            //setting defaults
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("isamainpost".equals(name) || "apostype".equals(name)) {
            Object postype = getModel().getValue("apostype", currentRowIndex);
            // A null post type, or one whose id is "1020", is not checked. Otherwise the rows
            // where isamainpost is "1" and apostype id is "1010" are counted. For example, if rows
            // 0 and 2 both match and the change is on row 2, the count reaches 2 at row 2, the
            // error is shown, and the current row's flag is cleared.
            if (postype == null || ((DynamicObject)postype).getString("id").equals("1020")) {
                return;
            }
            int count = 0;

            for (DynamicObject entry : aEntryEntity) {
                String isAMainPost = entry.getString("isamainpost");
                String apostypeId = entry.getString("apostype.id");
                if ("1".equals(isAMainPost) && "1010".equals(apostypeId)) {
                    if (++count > 1) {
                        getView().showErrorNotification(ResManager.loadKDString("仅可指定一个全职任职主任职。", "AppRemEntryPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                        getModel().setValue("isamainpost", null, currentRowIndex);
                    }
                }
            }
        } else if ("cadrefile".equals(name)) {
            // Keeps employee in step with the chosen cadre file: the file's employee is copied in,
            // and clearing the file clears the employee.
            if (args.getChangeSet()[0].getNewValue() == null) {
                getModel().setValue("employee", null);
            } else {
                getModel().setValue("employee", ((DynamicObject) args.getChangeSet()[0].getNewValue()).getDynamicObject("employee"));
            }
        }
        if (HRStringUtils.equals("appremtype", name)) {
            String appRemType = (String) getModel().getValue("appremtype");
            // 任免类型为"2"时，隐藏组织流程任免提醒
            if ("2".equals(appRemType)) {
                BasedataEdit employee = getView().getControl("employee");
                employee.hideTips();
                BasedataEdit cadreFile = getView().getControl("cadrefile");
                cadreFile.hideTips();
            } else {
                initOrgProcess(true);
            }
        }
        // affairstype depends on these four fields; it is left alone for history records.
        if (HRStringUtils.equals("appremtype", name) || HRStringUtils.equals("isacrpersonnel", name) || HRStringUtils.equals("positionchangetype", name) || HRStringUtils.equals("org", name)) {
            //如果是历史档案数据的修改，则不去设置事务类型
            if ((boolean) getModel().getValue("isaddrecord")) {
                return;
            }
            String appRemRegAffairstype = APP_REM_REG_SERVICE.getAppRemRegAffairstype(getModel().getDataEntity(true));
            // The comparison must happen before the new value is written. The pending entries are
            // rebuilt only when the type actually differs, so recomputing an unchanged value does
            // not wipe the user's rows.
            boolean isChangeType = !HRStringUtils.equals(appRemRegAffairstype, (String) getModel().getValue("affairstype"));
            getModel().setValue("affairstype", appRemRegAffairstype);

            if (isChangeType)
                initEntryEntity();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();

        AuthorizedOrgResult authorizedAdminOrgs = AuthorityExternalService.getAuthorizedAdminOrgs(
                RequestContext.get().getCurrUserId(), "soecadm", "soecadm_appremreg", "47150e89000000ac");
        int currentRowIndex = getModel().getEntryCurrentRowIndex("aentryentity");
        if ("aorg".equals(name)) {
            // 过滤下拉项，组织过滤
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");

            // Users with permission on all orgs see an unfiltered list. For everyone else, the org
            // list gets the admin-org filter, and a struct filter derived from it is passed in
            // serialized form under bizQFilterKey. The cast assumes that the F7 opens as a list.
            if (!authorizedAdminOrgs.isHasAllOrgPerm()) {
                QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
                beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);

                QFilter numberFilter = new ActivityFormCommonService().getStructFilter(adminOrgFilter);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setCustomParam("bizQFilterKey", numberFilter.toSerializedString());
            }
        } else if ("aposition".equals(name)) {
            // 过滤岗位，行政组织过滤
            if (!authorizedAdminOrgs.isHasAllOrgPerm()) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("adminorg", "in", authorizedAdminOrgs.getHasPermOrgs()));
            }

            if (getModel().getValue("aorg", currentRowIndex) != null) {
                long adminorgId = ((DynamicObject) getModel().getValue("aorg", currentRowIndex)).getLong("id");
                new ActivityFormCommonService().positionFilter(adminorgId, beforeF7SelectEvent);
            }
        } else if ("ajob".equals(name)) {
            // 过滤职务
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("ajoblevel".equals(name)) {
            // 过滤职级
            JobSelectDomainService.handleJobLevelF7SelectEvt(getView(), beforeF7SelectEvent);
        } else if ("ajobgrade".equals(name)) {
            // 过滤职等
            JobSelectDomainService.handleJobGradeF7SelectEvt(getView(), beforeF7SelectEvent);
        } else if ("rappointtype".equals(name) || "aappointtype".equals(name)) {
            // 任职类型
            String appremType = "aappointtype".equals(name) ? "1" : "2";
            AppointTypeQueryService appointTypeQueryService = ServiceFactory.getService(AppointTypeQueryService.class);
            QFilter appremTypeFilter = appointTypeQueryService.getAppointTypeFilter(appremType);
            beforeF7SelectEvent.addCustomQFilter(appremTypeFilter);

        } else if ("rapptreasongroup".equals(name) || "aapptreasongroup".equals(name)) {
            // 任职理由
            String appremType = "aapptreasongroup".equals(name) ? "1" : "2";
            ApptReasonGroupQueryService apptReasonGroupQueryService = ServiceFactory.getService(ApptReasonGroupQueryService.class);
            QFilter appremTypeFilter = apptReasonGroupQueryService.getApptReasonGroupFilter(appremType);
            beforeF7SelectEvent.addCustomQFilter(appremTypeFilter);
        } else if ("cadrefile".equals(name)) {
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            // Sets the title of the cadre file selection window to a localized caption.
            formShowParameter.setCaption(ResManager.loadKDString("干部", "MotionPreFormPlugin_7", "sihc-soecadm-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            DynamicObjectCollection aEntryEntity = getModel().getEntryEntity("aentryentity");
            EntryGrid entryGrid = getControl("aentryentity");
            // The comparison is by count only. With 3 rows and 3 selected, the delete is
            // cancelled; with 2 selected it proceeds, so one row is always left.
            int[] selectRows = entryGrid.getSelectRows();
            // 所有行都被选中就不给删除
            if (aEntryEntity.size() == selectRows.length) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "ConfirmTraPlugin_3", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Applies the isremjob rule from propertyChanged to every rentryentity row after binding,
     * without clearing values. A null isremjob is not "1", so that row's fields are disabled.
     */
    private void setREntryEnable() {
        // 是否免职（是否兼免）时，是否受聘设置是否能填写
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("rentryentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject entry = entryEntity.get(index);
            if (!HRStringUtils.equals("1", entry.getString("isremjob"))) {
                // 免职，受聘任职类型、受聘任职理由类不能填写
                getView().setEnable(false, index, "rappointtype", "rapptreasongroup");
            } else {
                // 兼免，受聘任职类型、受聘任职理由类可填写
                getView().setEnable(true, index, "rappointtype", "rapptreasongroup");
            }
        }
    }

    /**
     * 设置岗位与职务是否必填
     */
    private void setFieldMustInput() {
        // Pattern "1" makes position mandatory and "2" makes job mandatory; any other value,
        // including null, makes neither mandatory.
        String aPostPattern = (String) getModel().getValue("apostpattern");

        BasedataEdit aPosition = getControl("aposition");
        aPosition.setMustInput("1".equals(aPostPattern));

        BasedataEdit aJob = getControl("ajob");
        aJob.setMustInput("2".equals(aPostPattern));
    }

    /**
     * 非标准岗位时，按岗位所属行政组织回写任职组织
     */
    private void isPositionRepeat(DynamicObjectCollection aEntryEntity, int currentRowIndex) {
        DynamicObject aPosition = aEntryEntity.get(currentRowIndex).getDynamicObject("aposition");
        if (aPosition == null) {
            return;
        }
        String isstandardpos = aPosition.getString("isstandardpos");
        if ("0".equals(isstandardpos)) {
            //获得行政组织id
            if (getModel().getValue("aorg", currentRowIndex) != null) {
                long aOrgId = ((DynamicObject) getModel().getValue("aorg", currentRowIndex)).getLong("id");
                long aPositionOrgId = aPosition.getDynamicObject("adminorg").getLong("id");
                if (aPositionOrgId == aOrgId) {
                    return;
                }
            }

            // The flag must be stored before the org is written so that the aorg branch of
            // propertyChanged finds it and keeps the position just chosen.
            getView().getPageCache().put(IS_WRITE_BACK_2 + currentRowIndex, "1");
            getModel().setValue("aorg", aPosition.getDynamicObject("adminorg"), currentRowIndex);
        }
    }

    /**
     * 初始化待任/免人员
     */
    private void initEntryEntity() {
        getModel().deleteEntryData("rentryentity");
        getModel().deleteEntryData("ientryentity");

        // 判断是否是干部
        DynamicObject employee = (DynamicObject) getModel().getValue("employee");
        if (employee == null) {
            return;
        }
        final long employeeId = employee.getLong("id");
        boolean isCadre = PersonExternalService.isCadre(employeeId);
        APP_REM_REG_FORM_SERVICE.initEntryEntity(getView(), isCadre);
    }

    /**
     * 新组织流程任免提醒
     */
    private void initOrgProcess(boolean isChoose) {
        DynamicObject employee = (DynamicObject) getModel().getValue("employee");
        if (employee == null) {
            return;
        }
        String appremType = (String) getModel().getValue("appremtype");
        if ("2".equals(appremType)) {
            return;
        }
        final long employeeId = employee.getLong("id");
        BasedataEdit employeeEdit = getView().getControl("employee");
        BasedataEdit cadreFile = getView().getControl("cadrefile");
        // Stays empty when the person-selection lookup finds no process for the employee.
        String detailStr = "";
        if (isChoose) {
            // 人员选择页面的流程担任检测
            Map<Long, Object> orgProcessWithEmployees = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessWithEmployees(Lists.newArrayList(employeeId));
            if (!HRMapUtils.isEmpty(orgProcessWithEmployees)) {
                List<OrgProcessDTO> orgProcessDTOs =
                        ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessDTOs((List) orgProcessWithEmployees.get(employeeId));
                if (CollectionUtils.isNotEmpty(orgProcessDTOs)) {
                    detailStr = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessDetail(orgProcessDTOs);
                }
            }
        } else {
            // 列表、表单页面的流程担任检测
            Long billId = (Long) getModel().getValue("id");
            // A bill that has not been saved has no stored process data, so the reminder is
            // skipped.
            if (billId == null || billId == 0) {
                return;
            }

            String orgProcessRule = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessRule(false);
            // The stored-data check runs only when the rule is "2" and the bill has isprocess set;
            // otherwise both tips are hidden and the method returns.
            if (!"2".equals(orgProcessRule)) {
                employeeEdit.hideTips();
                cadreFile.hideTips();
                return;
            }
            boolean isProcess = (boolean) getModel().getValue("isprocess");
            if (!isProcess) { //免流程检测
                employeeEdit.hideTips();
                cadreFile.hideTips();
                return;
            }

            // 新组织流程担任检测
            DynamicObject[] orgProcessData = SOECADMOrgProcessServiceHelper.getOrgProcessData("soecadm_appremreg", billId, employeeId);
            detailStr = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessDetail(orgProcessData);
        }

        // One Tips object is added to both the employee and cadrefile fields, so the two show
        // identical reminder text.
        Tips ctlTips = new Tips();
        ctlTips.setTitle(new LocaleString(ResManager.loadKDString("任免提醒", "AppRemEntryPlugin_8", "sihc-soecadm-formplugin", new Object[0])));
        ctlTips.setContent(new LocaleString(detailStr));
        ctlTips.setType("text");
        ctlTips.setIconClassName("kdfont kdfont-jinggao");
        employeeEdit.addTips(ctlTips);
        cadreFile.addTips(ctlTips);
    }

    /**
     * The allowed level and grade ids come from JobSelectDomainService for the current view. A
     * list with exactly one id sets that id; an empty list or one with two or more ids clears the
     * field. For example, a grade range holding a single id fills ajobgrade with it, while a level
     * range of three ids leaves ajoblevel empty.
     */
    private void setJobLevelAndGradeDefaultValue(int currentRowIndex) {
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(getView());
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(getView());

        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {

            getModel().setValue("ajobgrade", jobGradeF7Range.get(0), currentRowIndex);
        } else {
            getModel().setValue("ajobgrade", null, currentRowIndex);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            getModel().setValue("ajoblevel", jobLevelF7Range.get(0), currentRowIndex);
        } else {
            getModel().setValue("ajoblevel", null, currentRowIndex);
        }
    }

    /**
     * Only the last row is filled, which is the row just added by newentry or the single fresh row
     * left after a grid reset. Code "1" selects the candidates for the a-fields, and a field is
     * set only when exactly one candidate exists.
     */
    private void setEntryAppRemTypeAndAppRemReasonWhenOnlyOne() {
        DynamicObjectCollection aEntryEntity = getModel().getEntryEntity("aentryentity");
        DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("1");
        DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("1");

        //设置任免类别和任免事由，配置里只有一个值时，默认取该值
        if (CollectionUtils.isNotEmpty(aEntryEntity)) {
            int lastIndex = aEntryEntity.size() - 1;
            if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                getModel().setValue("aappointtype", appointType[0].get("id"), lastIndex);
            }
            if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                getModel().setValue("aapptreasongroup", apptReasonGroup[0].get("id"), lastIndex);
            }
        }
    }
}
