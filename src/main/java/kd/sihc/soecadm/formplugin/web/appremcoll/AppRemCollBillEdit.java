/*
 * Drives the edit page of an appointment/removal collaboration bill. On open it reads the stored
 * record to pick edit or view status and to build the caption; after binding it switches the
 * appointment and removal panels, the temporary-position area and the effect-date limits. Changes
 * to the temporary department, post pattern, position and job cascade into one another by clearing
 * or refilling dependent fields, and a page-cache flag keeps a position from being wiped when it
 * writes back its own department. Finishing takes two steps: a pre-check operation, then either
 * the finish operation directly or a confirm dialog whose Yes saves a termination flag before
 * finishing.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationService;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.appremcoll.bo.AppRemCollEffectDateRange;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.business.domain.repository.common.CommonRepository;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * <p> 任免协作单编辑页插件
 */
public final class AppRemCollBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {
    /**
     * Written to only in confirmCallBack, when the user accepts the warning and the bill is about
     * to be finished.
     */
    private static final Log log = LogFactory.getLog(AppRemCollBillEdit.class);

    /**
     * Shared by all instances; getParamConfig reads the "dismissposi" configuration value through
     * it.
     */
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);


    /**
     * Runs before the form opens, so the status set here decides whether the page is editable. The
     * bill is loaded by the primary key in the show parameter. Status "0" opens in edit mode, and
     * any other value, including null, opens read-only. The caption puts the record's fullname
     * into the localized template.
     */
    @Override
    public void preOpenForm(final PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        final BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();

        // 根据单据状态设置页面状态
        final Object pkId = formShowParameter.getPkId();
        // pkId is cast to Long, so the page must be opened with a Long primary key.
        final DynamicObject appRemColl = CommonRepository.selectById((Long) pkId, "soecadm_appremcoll");
        final String status = appRemColl.getString("status");
        if ("0".equals(status)) {
            formShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }

        // 设置标题
        formShowParameter.setCaption(
                ResManager.loadKDString("任免协作单-%s", "AppRemCollBillEdit_1",
                        "sihc-soecadm-formplugin", appRemColl.getString("fullname")));
    }

    /**
     * Sends F7 lookups on the six temporary fields to beforeF7Select of this plugin, which applies
     * a different filter for each field.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        final BasedataEdit aCompany = this.getView().getControl("tcompany");
        aCompany.addBeforeF7SelectListener(this);


        final BasedataEdit aOrg = this.getView().getControl("tdepartment");
        aOrg.addBeforeF7SelectListener(this);

        final BasedataEdit aPosition = this.getView().getControl("tposition");
        aPosition.addBeforeF7SelectListener(this);

        final BasedataEdit aJob = this.getView().getControl("tjob");
        aJob.addBeforeF7SelectListener(this);

        final BasedataEdit aJobLevel = this.getView().getControl("tjoblevel");
        aJobLevel.addBeforeF7SelectListener(this);

        final BasedataEdit aJobGrade = this.getView().getControl("tjobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
    }

    /**
     * Sets the fixed page title once the data is loaded; the type-dependent labels are set later
     * in afterBindData.
     */
    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        //初始化单据标题
        initBillInfo();

    }

    /**
     * Fetches the current user's authorized admin orgs for soecadm_appremreg under the given
     * permission item on every F7 open, then filters by field name. Users with all-org permission
     * get an unfiltered department list. Other users get the admin org filter on id, plus a
     * structure filter that is serialized into the custom parameter "bizQFilterKey" of the list
     * page.
     */
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final String name = beforeF7SelectEvent.getProperty().getName();
        final AuthorizedOrgResult authorizedAdminOrgs = AuthorityExternalService
                .getAuthorizedAdminOrgs(RequestContext.get().getCurrUserId(), "soecadm", "soecadm_appremreg", "47150e89000000ac");
        if ("tdepartment".equals(name)) {
            if (!authorizedAdminOrgs.isHasAllOrgPerm()) {
                final QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
                beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
                final QFilter numberFilter = new ActivityFormCommonService().getStructFilter(adminOrgFilter);
                final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setCustomParam("bizQFilterKey", numberFilter.toSerializedString());
            }
        } else if ("tposition".equals(name)) {
            // The position list is restricted by the position's adminorg, but only for users
            // without all-org permission.
            if (!authorizedAdminOrgs.isHasAllOrgPerm()) {
                beforeF7SelectEvent.addCustomQFilter(AuthorityDomainService.getAdminOrgFilter("adminorg"));
            }

            // If a department is already chosen, positions are further limited to it; with no
            // department only the permission filter applies.
            if (this.getModel().getValue("tdepartment") != null) {
                final long adminorgId = ((DynamicObject) this.getModel().getValue("tdepartment")).getLong("id");
                new ActivityFormCommonService().positionFilter(adminorgId, beforeF7SelectEvent);
            }
        } else if ("tjob".equals(name)) {
            // The job range is set from the org design range whatever the permission result is.
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
            //职级
        } else if ("tjoblevel".equals(name)) {
            JobSelectDomainService.handleJobLevelF7SelectEvt(this.getView(), beforeF7SelectEvent);
        } else if ("tjobgrade".equals(name)) {
            JobSelectDomainService.handleJobGradeF7SelectEvt(this.getView(), beforeF7SelectEvent);
        }
    }

    /**
     * Runs after values are bound, so it can read the model. An appointment or empty type shows
     * the appointment label area and a removal type shows the removal area. Any other type leaves
     * both as they are. The steps that follow set the title, the info labels, the
     * temporary-position area and the effect-date limits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String type = (String) getModel().getValue("type");
        if (HRStringUtils.equals(type, AppRemTypeEnum.APPOINT.getNumber()) || HRStringUtils.isEmpty(type)) {
            getView().setVisible(Boolean.TRUE, "flex_applbl");
            getView().setVisible(Boolean.FALSE, "flex_remlbl");
        }
        if (HRStringUtils.equals(type, AppRemTypeEnum.REMOVE.getNumber())) {
            getView().setVisible(Boolean.FALSE, "flex_applbl");
            getView().setVisible(Boolean.TRUE, "flex_remlbl");
        }
        //根据任免类型显示页面名称
        initFlexTitleHandle(type);
        //初始化任免信息
        initAppRemInfo();
        //是否显示临时职位
        initTempPositionInfo();
        // 设置生效日期可选时间范围
        this.setEffectDateRange();
    }

    /**
     * 根据任免类型显示页面名称
     */
    private void initFlexTitleHandle(String type) {
        // Only the appointment type gets the "proposed appointment" text; every other value, empty
        // included, gets the "proposed removal" text. afterBindData, by contrast, treats an empty
        // type as an appointment.
        Map<String, Object> map = new HashMap<>();
        LocaleString localeStr;
        if (AppRemTypeEnum.APPOINT.getNumber().equals(type)) {
            localeStr = new LocaleString(ResManager.loadKDString("拟任职信息", "AppRemCollBillEdit_2",
                    "sihc-soecadm-formplugin"));
        } else {
            localeStr = new LocaleString(ResManager.loadKDString("拟免职信息", "AppRemCollBillEdit_3",
                    "sihc-soecadm-formplugin"));
        }
        map.put("text", localeStr);
        // Changes the text of the appointment/removal panel at runtime through its metadata rather
        // than through a control setter.
        getView().updateControlMetadata("appremcoll_flex", map);
    }

    // 设置生效日期可选时间范围
    private void setEffectDateRange() {
        // The service works on an array of entities; here it gets only the current bill and
        // returns one range per bill.
        AppRemCollApplicationService service = (AppRemCollApplicationService) ServiceFactory.getService(AppRemCollApplicationServiceImpl.class);
        List<AppRemCollEffectDateRange> effectDateRangeList = service.getEffectDateRange(new DynamicObject[]{getModel().getDataEntity()});
        // With no range the date field keeps its default limits.
        if (CollectionUtils.isEmpty(effectDateRangeList)) {
            return;
        }

        // Takes the range whose bill id matches this page's id, so a range for another bill is
        // never applied. With no match, nothing is changed.
        effectDateRangeList.stream().filter(effectDateRange -> effectDateRange.getAppRemCollId().equals(getModel().getValue("id"))).findFirst().ifPresent(effectDateRange -> {
            DateEdit effectDate = (DateEdit) this.getControl("effectdate");
            effectDate.setMinDate(effectDateRange.getMinDate());
            effectDate.setMaxDate(effectDateRange.getMaxDate());
        });
    }

    /**
     * Answers the confirm dialog opened in afterDoOperation with callback id "finish"; any other
     * callback id or answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (HRStringUtils.equals("finish", messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                log.info("AppRemCollBillEdit.confirmCallBack enter yes");
                DynamicObject dataEntity = getModel().getDataEntity(true);
                dataEntity.set("isterminatereg", Boolean.TRUE);
                // The flag is saved through the repository before finish is invoked, so the finish
                // operation sees isterminatereg already stored as true.
                AppRemCollRepository.getInstance().saveOne(dataEntity);
                getView().invokeOperation("finish");
            }
        }
    }

    /**
     * On a successful pre_finish, finish runs at once. On a failed pre_finish, its message is
     * shown in a confirm dialog handled by confirmCallBack. Both branches return early and skip
     * the message conversion. For other operations, result messages are converted; a successful
     * finish switches the page to view mode and refreshes it. Any successful result, even if
     * pre_finish returned early, then reapplies the mandatory-field rules.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null) {
            if (HRStringUtils.equals(operateKey, "pre_finish") && operationResult.isSuccess()) { // 预校验通过则直接执行生效操作
                this.getView().invokeOperation("finish");
                return;
            } else if (HRStringUtils.equals(operateKey, "pre_finish") && !operationResult.isSuccess()) { // 返回警告，选择继续执行
                this.getView().showConfirm(operationResult.getMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("finish", this));
                return;
            }

            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_appremcoll");
            if (HRStringUtils.equals(operateKey, "finish") && operationResult.isSuccess()) {
                // Status is set before refresh so that the reloaded page comes back read-only.
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }
        }
        if (operationResult != null && operationResult.isSuccess()) {
            setTempPositionMustInput();
        }

    }

    /**
     * Cascades field changes: department fills company, post pattern clears the location fields,
     * and position or job resets grade and level. The cache key IS_WRITE_BACK_2 links the position
     * branch to the department branch.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        super.propertyChanged(args);
        final String name = args.getProperty().getName();
        if ("tdepartment".equals(name)) {
            // The flag is set only in the position branch below, when a position writes its own
            // admin org into the department. If it is present the change came from that
            // write-back, so the chosen position is kept. Removing it means the next manual
            // department change clears the position again.
            final String isWriteBack2 = this.getView().getPageCache().get("IS_WRITE_BACK_2");
            if (isWriteBack2 == null) {
                this.getModel().setValue("tposition", null);
            } else {
                // 部门由职位回写时不清空职位
                this.getView().getPageCache().remove("IS_WRITE_BACK_2");
            }
            //根据行政组织关联显示公司
            final DynamicObject aOrg = this.getModel().getDataEntity().getDynamicObject("tdepartment");
            if (aOrg != null) {
                // The company always follows the department's belongcompany. After that,
                // getParamConfig may prefill the job for post pattern "2".
                this.getModel().setValue("tcompany", aOrg.getDynamicObject("belongcompany"));
                getParamConfig();
            } else {
                this.getModel().setValue("tcompany", null);
            }
        } else if ("tpostpattern".equals(name)) {
            // Only the first change set entry is read. Pattern "1" clears the job and "2" clears
            // the position; other values clear neither. Department and company are cleared in
            // every case, and the defaults and mandatory flags are then reapplied for the new
            // pattern.
            if ("1".equals(args.getChangeSet()[0].getNewValue())) {
                this.getModel().setValue("tjob", null);
            } else if ("2".equals(args.getChangeSet()[0].getNewValue())) {
                this.getModel().setValue("tposition", null);
            }
            this.getModel().setValue("tdepartment", null);
            this.getModel().setValue("tcompany", null);
            getParamConfig();
            setTempPositionMustInput();
        } else if ("tposition".equals(name)) {
            // 清空字段值
            this.getModel().setValue("tjobgrade", null);
            this.getModel().setValue("tjoblevel", null);
            // 获取所选职位
            final DynamicObject tPosition = this.getModel().getDataEntity().getDynamicObject("tposition");
            if (!Objects.isNull(tPosition)) {
                final String isstandardpos = tPosition.getString("isstandardpos");
                // For a position whose isstandardpos is "0", its own admin org becomes the
                // department unless it already is. Example: department id 10 and position org 10
                // leave the department as it is; position org 20 sets the flag and then writes org
                // 20 as the department.
                if ("0".equals(isstandardpos)) {
                    boolean isUpdateOrg = true;
                    if (this.getModel().getValue("tdepartment") != null) {
                        final long departmentId = ((DynamicObject) this.getModel().getValue("tdepartment")).getLong("id");
                        final long aPositionOrgId = tPosition.getDynamicObject("adminorg").getLong("id");
                        if (aPositionOrgId == departmentId) {
                            isUpdateOrg = false;
                        }
                    }
                    if (isUpdateOrg) {
                        this.getView().getPageCache().put("IS_WRITE_BACK_2", "1");
                        this.getModel().setValue("tdepartment", tPosition.getDynamicObject("adminorg"));
                    }
                }
            }
            // 设置职级、职等默认值
            setJobLevelAndGradeDefaultValue();
        } else if ("tjob".equals(name)) { // 职务变更则清空级别
            // A new job makes the old grade and level invalid; they are cleared and then refilled
            // if exactly one candidate remains.
            this.getModel().setValue("tjobgrade", null);
            this.getModel().setValue("tjoblevel", null);
            // 设置职级、职等默认值
            setJobLevelAndGradeDefaultValue();
        }

    }

    /**
     * 获取参数配置返回参数，并回填字段
     */
    private void getParamConfig() {
        // Acts only when the post pattern is "2". The configured "dismissposi" value is written to
        // the job unless it is empty or its enable field is "0".
        String pPostPattern = (String) this.getModel().getValue("tpostpattern");
        //任职方式为职务时
        if ("2".equals(pPostPattern)) {
            DynamicObject pJob = (DynamicObject) outParamConfigService.getConfigParamVal("dismissposi");
            if (ObjectUtils.isNotEmpty(pJob) && !"0".equals(pJob.getString("enable"))) {
                this.getModel().setValue("tjob", pJob);
            }
        }
    }

    /**
     *  设置职级、职等默认值
     */
    private void setJobLevelAndGradeDefaultValue() {
        // 职等
        final List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(this.getView());
        // 职级
        final List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(this.getView());
        // 只有一条则默认带出
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            this.getModel().setValue("tjobgrade", jobGradeF7Range.get(0));
        } else {
            this.getModel().setValue("tjobgrade", null);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            this.getModel().setValue("tjoblevel", jobLevelF7Range.get(0));
        } else {
            this.getModel().setValue("tjoblevel", null);
        }
    }

    /**
     * The main-post label is shown only when ismainpost is "1". lbl_arname shows apositionname for
     * an appointment or empty type and rpositionname for a removal; other types leave its text as
     * it is.
     */
    private void initAppRemInfo() {
        final String isMainPost = (String) this.getModel().getValue("ismainpost");
        this.getView().setVisible(HRStringUtils.equals(isMainPost, "1"), "lbl_ismainpost");

        String type = (String) this.getModel().getValue("type");
        final Label label = this.getControl("lbl_arname");
        //任职修改任职名称
        if (HRStringUtils.equals(type, AppRemTypeEnum.APPOINT.getNumber()) || HRStringUtils.isEmpty(type)) {
            label.setText((String) this.getModel().getValue("apositionname"));
        }
        if (HRStringUtils.equals(type, AppRemTypeEnum.REMOVE.getNumber())) {
            label.setText((String) this.getModel().getValue("rpositionname"));
        }
    }

    /**
     * For status "1" or "2" the area's visibility depends only on whether the temporary department
     * holds a value, and the service is not called. In other states the service decides, with its
     * second argument false. Its map is keyed by bill id, and the area is shown only when this
     * bill's entry is true. An empty map hides it.
     */
    private void initTempPositionInfo() {
        // 状态为1或2时，按是否已填临时部门显示临时职位区域
        if ("1".equals(this.getModel().getValue("status")) || "2".equals(this.getModel().getValue("status"))) {
            this.getView().setVisible(!HRObjectUtils.isEmpty(this.getModel().getValue("tdepartment")), "flex_jiantou", "flex_tempp", "flex_tempposition");

            setTempPositionMustInput();
            return;
        }

        // 判断服务是否需要提交临时职位
        Map<Long, Boolean> needTempPosition = ServiceFactory
                .getService(AppRemCollApplicationServiceImpl.class)
                .isNeedTempPosition(new DynamicObject[]{this.getModel().getDataEntity(true)}, false);
        if (MapUtils.isNotEmpty(needTempPosition)) {
            if (needTempPosition.get(this.getModel().getDataEntity().getLong("id"))) {
                this.getView().setVisible(Boolean.TRUE, "flex_jiantou", "flex_tempp", "flex_tempposition");
            } else {
                this.getView().setVisible(Boolean.FALSE, "flex_jiantou", "flex_tempp", "flex_tempposition");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "flex_jiantou", "flex_tempp", "flex_tempposition");
        }

        setTempPositionMustInput();
    }

    /**
     * 临时职位，公司、部门必填；任职方式必填，其余字段根据任职方式联动必填
     */
    private void setTempPositionMustInput() {
        // Company, department and post pattern are always mandatory. Pattern "0" makes tstposition
        // mandatory and position and job optional. Pattern "1" makes the position mandatory and
        // the job optional. Pattern "2" makes the job mandatory and the position optional. Any
        // other or empty pattern stops after the first three.
        setMustInput("tcompany");
        setMustInput("tdepartment");
        setMustInput("tpostpattern");
        String postPattern = (String) getModel().getValue("tpostpattern");
        String positionKey = "";
        if (HRStringUtils.equals(postPattern, "0")) {
            positionKey = "tstposition";
            setNotMustInput("tposition");
            setNotMustInput("tjob");
        }
        if (HRStringUtils.equals(postPattern, "1")) {
            positionKey = "tposition";
            setNotMustInput("tjob");
        }
        if (HRStringUtils.equals(postPattern, "2")) {
            positionKey = "tjob";
            setNotMustInput("tposition");
        }
        if (!HRStringUtils.isNotEmpty(positionKey)) {
            return;
        } else {
            setMustInput(positionKey);
        }
    }

    /**
     * A key with no control on the form is skipped instead of throwing, so the mandatory rules can
     * name fields the page may not show.
     */
    private void setMustInput(String key) {
        FieldEdit control = this.getControl(key);
        if (control == null) {
            return;
        }
        control.setMustInput(true);
    }

    /**
     * Same null guard as setMustInput, used to turn off the mandatory flag.
     */
    private void setNotMustInput(String key) {
        FieldEdit control = this.getControl(key);
        if (control == null) {
            return;
        }
        control.setMustInput(false);
    }

    /**
     * 初始化单据标题
     */
    private void initBillInfo() {
        // Always writes the same localized bill title into the activitytitleap label, whatever the
        // bill's type or status.
        final Label label = this.getControl("activitytitleap");
        label.setText(ResManager.loadKDString("任免协作单", "AppRemCollBillEdit_0",
                "sihc-soecadm-formplugin"));


    }
}
