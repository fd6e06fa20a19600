/*
 * Backs the dialog in which a pending appointment/removal record is confirmed as a transfer. It
 * loads the record named by the "id" custom parameter, sets bounds on the real move date field,
 * and fills the target company, org and position from the full-time main post entries. On OK it
 * writes the chosen values back through the application service. Lookups are narrowed in
 * beforeF7Select, and propertyChanged keeps org, company, position, job and grade/level
 * consistent, using a page-cache flag to tell a user's org change from one written back by a
 * position. On success the parent view's "confirmtran" parameter becomes "true" before the dialog
 * closes, and beforeBindData clears it first.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationServiceImpl;
import kd.sihc.soecadm.business.application.service.appremreg.AppRemRegApplicationService;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.dto.appremreg.PositionInfo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 任免管理确认调动
 */
public final class ConfirmTraPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AppRemRegConstants {

    private static final Log LOG = LogFactory.getLog(ConfirmTraPlugin.class);

    /**
     * Page-cache key put just before the position handler writes the org back, so the org handler
     * keeps the chosen position instead of clearing it; the org handler removes the key once it
     * has read it.
     */
    public static final String IS_WRITE_BACK_2 = "isWriteBack2";

    /**
     * Services are fetched once through ServiceFactory and held in static fields shared by every
     * instance of the plugin.
     */
    private static final AppRemRegQueryService appRemRegQueryService =
        ServiceFactory.getService(AppRemRegQueryService.class);

    private static final AppRemRegApplicationService appRemRegApplicationService =
        ServiceFactory.getService(AppRemRegApplicationService.class);

    private static final OutParamConfigService outParamConfigService =
        ServiceFactory.getService(OutParamConfigService.class);

    private static final AppRemCollApplicationServiceImpl appRemCollApplicationService =
        ServiceFactory.getService(AppRemCollApplicationServiceImpl.class);


    /**
     * Registers this plugin as F7 listener for the six lookup fields routed in beforeF7Select, and
     * for clicks on "btnok"; a field handled there but not registered here would never reach that
     * handler.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit pCompany = this.getView().getControl("pcompany");
        pCompany.addBeforeF7SelectListener(this);

        BasedataEdit pOrg = this.getView().getControl("porg");
        pOrg.addBeforeF7SelectListener(this);

        BasedataEdit pPosition = this.getView().getControl("pposition");
        pPosition.addBeforeF7SelectListener(this);

        BasedataEdit pJob = this.getView().getControl("pjob");
        pJob.addBeforeF7SelectListener(this);

        BasedataEdit jobGrade = this.getView().getControl("mjobgrade");
        jobGrade.addBeforeF7SelectListener(this);

        BasedataEdit jobLevel = this.getView().getControl("mjoblevel");
        jobLevel.addBeforeF7SelectListener(this);

        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Clears the parent's flag first, so a "true" found there later can only come from a
        // confirmation made in this run of the dialog.
        getView().getParentView().getFormShowParameter().setCustomParam("confirmtran", null);
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject appRemReg = appRemRegQueryService.getAppRemRegInfo(id);

        //设置名字
        String fullName = appRemReg.getDynamicObject("appremper").getString("name");
        this.getModel().setValue("name", fullName);

        //调动日期应晚于最新的离任时间
        DynamicObjectCollection rEntryEntity = appRemReg.getDynamicObjectCollection("rentryentity");
        // Only removal entries with an actual effective date count; sorting ascending puts the
        // latest date last, so minDate holds the latest one, e.g. entries on days D1 < D2 give a
        // minimum move date of D2 + 1.
        List<DynamicObject> rEntryEntitySorted = rEntryEntity.stream().filter(entry -> {
            return entry.getDate("racteffdate") != null;
        }).sorted(Comparator.comparing(entry -> entry.getDate("racteffdate"))).collect(Collectors.toList());

        if (rEntryEntitySorted.size() > 0) {
            Date minDate = rEntryEntitySorted.get(rEntryEntitySorted.size() - 1).getDate("racteffdate");
            Calendar cal = Calendar.getInstance();
            cal.setTime(minDate);
            cal.add(Calendar.DATE, 1);
            DateEdit realMoveDateAp = this.getControl("realmovedate");
            realMoveDateAp.setMinDate(cal.getTime());
        }

        // Collects every record of the same person and asks for the latest finish time of
        // full-time exemption collections among them; when one exists the minimum becomes that day
        // plus one, set after the removal bound on the same control.
        List<Long> appRemIdList = appRemRegQueryService.getAllRecPerRemId(appRemReg.getLong("appremper.id"));
        Date latestFinishDate = appRemCollApplicationService.latestFullTimeExemptCollFinishTime(appRemIdList);
        if (ObjectUtils.isNotEmpty(latestFinishDate)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(latestFinishDate);
            cal.add(Calendar.DATE, 1);
            DateEdit realMoveDateAp = this.getControl("realmovedate");
            realMoveDateAp.setMinDate(cal.getTime());
        }

        //调动日期应早于最新的主任职生效时间
        DynamicObjectCollection aEntryEntity = appRemReg.getDynamicObjectCollection("aentryentity");
        // Each full-time main post entry ("isamainpost" "1") with an actual effective date caps
        // the move date at the day before it; when several match, the last one in the collection
        // sets the final cap.
        for (DynamicObject entry : aEntryEntity) {
            String isAMainPost = entry.getString("isamainpost");
            Long aposType = entry.getLong("apostype.id");
            if ("1".equals(isAMainPost) && AppRemAffairsConstants.POSTYPE_FULLTIME_ID.equals(aposType)) {
                Date aActEffDate = entry.getDate("aacteffdate");
                if (aActEffDate != null) {
                    DateEdit realMoveDateAp = this.getControl("realmovedate");
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(aActEffDate);
                    cal.add(Calendar.DATE, -1);
                    realMoveDateAp.setMaxDate(cal.getTime());
                }
            }
        }

        //从新增任职信息获取岗位模式
        String aPostPattern = appRemReg.getString("apostpattern");
        // The pattern must be in the model before setFieldMustInput runs, because that method
        // reads it to decide whether position or job is mandatory.
        this.getModel().setValue("ppostpattern", aPostPattern);
        this.setFieldMustInput();

        //从新增任职信息获取默认值
        for (DynamicObject entry : aEntryEntity) {
            String isAMainPost = entry.getString("isamainpost");
            Long aposType = entry.getLong("apostype.id");
            if ("1".equals(isAMainPost) && AppRemAffairsConstants.POSTYPE_FULLTIME_ID.equals(aposType)) {
                DynamicObject aCompany = entry.getDynamicObject("acompany");
                DynamicObject aOrg = entry.getDynamicObject("aorg");
                DynamicObject aPosition = entry.getDynamicObject("aposition");
                this.getModel().setValue("pcompany", aCompany);
                this.getModel().setValue("porg", aOrg);
                this.getModel().setValue("pposition", aPosition);
            }
        }

        // The configured job and the grade/level defaults run last because both depend on the
        // pattern and on the position and org filled above.
        getParamConfig();
        setJobLevelAndGradeDefaultValue();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            // The parent runs "confirmtran_auth" first; a failed result closes the dialog without
            // any update.
            OperationResult confirmtran = this.getView().getParentView().invokeOperation("confirmtran_auth");
            if (!confirmtran.isSuccess()) {
                this.getView().close();
                return;
            }
            Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject appRemReg = appRemRegQueryService.getAppRemRegInfo(id);

            //单据的任免状态为任免流程中/任免生效的校验
            String validStatus = appRemReg.getString("validstatus");
            // A "validstatus" of "2" stops the confirmation here; every other status goes on to
            // the move-status check.
            if ("2".equals(validStatus)) {
                this.getView().showErrorNotification(ResManager
                    .loadKDString("仅任免状态为任免流程中/任免生效状态为待生效的单据允许确认调动。", "ConfirmTraPlugin_10", "sihc-soecadm-formplugin"));
                return;
            }

            //仅待调动的单据允许确认调动
            String moveStatus = appRemReg.getString("movestatus");
            // Only a "movestatus" of "A" may be confirmed.
            if (!"A".equals(moveStatus)) {
                this.getView().showErrorNotification(ResManager
                    .loadKDString("仅待调动的单据允许确认调动。", "ConfirmTraPlugin_8", "sihc-soecadm-formplugin"));
                return;
            }

            //实际调动日期必须早于主任职生效日期
            Date realMoveDate = (Date) this.getModel().getValue("realmovedate");
            Date mainPostEffectiveDate = appRemRegQueryService.getAppRemRegMainPostEffectiveDate(appRemReg);
            Date currDate = new Date();
            if (mainPostEffectiveDate != null) {
                try {
                    if (mainPostEffectiveDate != null) {
                        // Each date is formatted as "yyyy-MM-dd" and parsed back, dropping the
                        // time of day so before() compares whole days; a ParseException is
                        // rethrown unchecked.
                        mainPostEffectiveDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(mainPostEffectiveDate, "yyyy-MM-dd"));
                        currDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(currDate, "yyyy-MM-dd"));
                    }
                    realMoveDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(realMoveDate, "yyyy-MM-dd"));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                // 主任职已生效（当前日期不早于生效日期）则报错；实际调动日期不早于生效日期则限制最大日期并提示
                if (!currDate.before(mainPostEffectiveDate)) {
                    this.getView().showErrorNotification(ResManager
                        .loadKDString("该人员主任职已生效，无法确认调动。", "ConfirmTraPlugin_9", "sihc-soecadm-formplugin"));
                    return;
                }
                // A move date on or after the effective day tightens the field's maximum to the
                // day before and stops; with effective day D, a move on D - 1 passes.
                if (mainPostEffectiveDate != null && !realMoveDate.before(mainPostEffectiveDate)) {
                    DateEdit realMoveDateAp = this.getControl("realmovedate");
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(mainPostEffectiveDate);
                    cal.add(Calendar.DATE, -1);
                    realMoveDateAp.setMaxDate(cal.getTime());
                    this.getView().showErrorNotification(ResManager
                        .loadKDString("实际调动日期应早于任职实际生效日期。", "ConfirmTraPlugin_5", "sihc-soecadm-formplugin"));
                    return;
                }
            }

            // The move date must also lie after the latest exemption-collection finish time; a
            // false result has already shown its own error.
            if (!verifyLatestFullTimeExemptCollFinishTime(appRemReg.getLong("appremper.id"), realMoveDate)) {
                return;
            }

            // Only after every check passes are the form values sent as a PositionInfo; then the
            // parent flag is set and the dialog closes.
            appRemRegApplicationService.updateAppRemMobInfo(getPositionInfo(id));
            this.getView().getParentView().getFormShowParameter().setCustomParam("confirmtran", "true");
            this.getView().close();
        }

    }

    /**
     * Returns true when no finish time exists or the move date falls strictly after it at day
     * precision; otherwise it adjusts the field's minimum, shows an error and returns false.
     * Example: finish on day F, a move on F gives false and a move on F + 1 gives true.
     */
    boolean verifyLatestFullTimeExemptCollFinishTime(Long appRemPerId, Date realMoveDate) {
        boolean result = true;
        List<Long> appRemIdList = appRemRegQueryService.getAllRecPerRemId(appRemPerId);
        Date latestFinishDate = appRemCollApplicationService.latestFullTimeExemptCollFinishTime(appRemIdList);
        if (null != latestFinishDate) {
            try {
                latestFinishDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(latestFinishDate, "yyyy-MM-dd"));
                realMoveDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(realMoveDate, "yyyy-MM-dd"));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            if (!realMoveDate.after(latestFinishDate)) {
                DateEdit realMoveDateAp = this.getControl("realmovedate");
                Calendar cal = Calendar.getInstance();
                cal.setTime(latestFinishDate);
                cal.add(Calendar.DATE, 1);
                realMoveDateAp.setMinDate(cal.getTime());
                result = false;
                this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("实际调动日期应早于任职实际生效日期。", "ConfirmTraPlugin_5", "sihc-soecadm-formplugin"), HRDateTimeUtils.format(latestFinishDate, "yyyy-MM-dd")));
            }
        }
        return result;
    }

    /**
     * Narrows each lookup by field name: orgs and positions get the admin-org permission filter
     * (on "id" for orgs, on "adminorg" for positions), positions are further limited to the chosen
     * org when one is set, and job, grade and level go to the domain services; any other field
     * passes unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("porg".equals(name)) {
            // The org lookup form is opened with "struct_project_visible" set to "false".
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
        } else if ("pposition".equals(name)) {
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            if (getModel().getValue("porg") != null) {
                long adminorgId = ((DynamicObject) getModel().getValue("porg")).getLong("id");
                new ActivityFormCommonService().positionFilter(adminorgId, beforeF7SelectEvent);
            }
        } else if ("pjob".equals(name)) {
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("mjobgrade".equals(name)) {
            JobSelectDomainService.handleJobGradeF7SelectEvt(getView(), beforeF7SelectEvent);
        } else if ("mjoblevel".equals(name)) {
            JobSelectDomainService.handleJobLevelF7SelectEvt(getView(), beforeF7SelectEvent);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if ("porg".equals(name)) {
            // A null flag means the user changed the org, so the old position is cleared;
            // otherwise the change came from the position handler, and the flag is removed so the
            // next user change clears again.
            String isWriteBack2 = getView().getPageCache().get(IS_WRITE_BACK_2);
            if (isWriteBack2 == null) {
                this.getModel().setValue("pposition", null);
            } else {
                getView().getPageCache().remove(IS_WRITE_BACK_2);
            }
            DynamicObject pOrg = (DynamicObject) getModel().getValue("porg");
            // Company always follows the org's "belongcompany" and is cleared together with the
            // org.
            if (pOrg != null) {
                this.getModel().setValue("pcompany", pOrg.getDynamicObject("belongcompany"));
            } else {
                this.getModel().setValue("pcompany", null);
            }
        } else if ("ppostpattern".equals(name)) {
            // A new pattern clears position, job, grade and level, refills the configured job only
            // when an org is set, then resets the mandatory flags and the grade/level defaults.
            this.getModel().setValue("pposition", null);
            this.getModel().setValue("pjob", null);
            this.getModel().setValue("mjobgrade", null);
            this.getModel().setValue("mjoblevel", null);
            // 赋默认值
            if (ObjectUtils.isNotEmpty(this.getModel().getValue("porg"))) {
                getParamConfig();
            }
            setFieldMustInput();
            setJobLevelAndGradeDefaultValue();
        } else if ("pposition".equals(name)) {
            DynamicObject tPosition = this.getModel().getDataEntity().getDynamicObject("pposition");
            if (!Objects.isNull(tPosition)) {
                String isstandardpos = tPosition.getString("isstandardpos");
                // For a position whose "isstandardpos" is "0", the org is set to the position's
                // admin org unless it already matches; the flag is put first so the org handler
                // skips clearing this position.
                if ("0".equals(isstandardpos)) {
                    boolean isUpdateOrg = true;
                    if (getModel().getValue("porg") != null) {
                        long pOrgId = ((DynamicObject) getModel().getValue("porg")).getLong("id");

                        long aPositionOrgId = tPosition.getDynamicObject("adminorg").getLong("id");
                        if (aPositionOrgId == pOrgId) {
                            isUpdateOrg = false;
                        }
                    }
                    if (isUpdateOrg) {
                        getView().getPageCache().put(IS_WRITE_BACK_2, "1");
                        this.getModel().setValue("porg", tPosition.getDynamicObject("adminorg"));
                    }

                }
            }
            // 职务层次等级职务等级赋值
            setJobLevelAndGradeDefaultValue();
        } else if ("pstposition".equals(name)) {
            // 职务层次等级职务等级赋值
            setJobLevelAndGradeDefaultValue();
        } else if ("pjob".equals(name)) {
            // 职务层次等级职务等级赋值
            setJobLevelAndGradeDefaultValue();
        }
    }

    /**
     * Only under pattern "2" is "pjob" filled, from the "moveposi" config value; an empty value or
     * one whose "enable" is "0" leaves the job as it is.
     */
    private void getParamConfig(){
        // 岗位模式
        String pPostPattern = (String) getModel().getValue("ppostpattern");
        if ("2".equals(pPostPattern)) {
            DynamicObject pJob = (DynamicObject) outParamConfigService.getConfigParamVal(
                // 调动职务
                "moveposi");
            // 判断是否为配置参数，以及参数是否启用
            if (ObjectUtils.isNotEmpty(pJob) && !"0".equals(pJob.getString("enable"))) {
                getModel().setValue("pjob", pJob);
            }
        }
    }

    /**
     * Pattern "1" makes position mandatory and "2" makes job mandatory; any other pattern makes
     * neither mandatory.
     */
    private void setFieldMustInput() {
        String pPostPattern = (String) this.getModel().getValue("ppostpattern");
        BasedataEdit pPosition = this.getControl("pposition");
        pPosition.setMustInput("1".equals(pPostPattern));
        BasedataEdit pJob = this.getControl("pjob");
        pJob.setMustInput("2".equals(pPostPattern));
    }

    /**
     * Gathers the target fields from the form model as ids, with the record id and the real move
     * date, for updateAppRemMobInfo.
     */
    private PositionInfo getPositionInfo(Long appRemRegId) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        PositionInfo positionInfo = new PositionInfo();
        positionInfo.setAppRemRegId(appRemRegId);
        positionInfo.setCompany(dataEntity.getLong("pcompany.id"));
        positionInfo.setOrg(dataEntity.getLong("porg.id"));
        positionInfo.setPostPattern(dataEntity.getString("ppostpattern"));
        positionInfo.setJob(dataEntity.getLong("pjob.id"));
        positionInfo.setPosition(dataEntity.getLong("pposition.id"));
        positionInfo.setActTranDate(dataEntity.getDate("realmovedate"));
        positionInfo.setJobGrade(dataEntity.getLong("mjobgrade.id"));
        positionInfo.setJobLevel(dataEntity.getLong("mjoblevel.id"));
        positionInfo.setCadreCategory(dataEntity.getLong("mcadrecategory.id"));
        return positionInfo;
    }

    /**
     * 设置默认职务层次等级
     */
    private void setJobLevelAndGradeDefaultValue() {
        // Fills grade and level only when the allowed range holds exactly one id; an empty or
        // larger range clears the field, e.g. a range of two ids leaves it null.
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(getView());
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(getView());
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            this.getModel().setValue("mjobgrade", jobGradeF7Range.get(0));
        } else {
            this.getModel().setValue("mjobgrade", null);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            this.getModel().setValue("mjoblevel", jobLevelF7Range.get(0));
        } else {
            this.getModel().setValue("mjoblevel", null);
        }
    }
}
