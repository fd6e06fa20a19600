/*
 * Backs the edit form of a discussion-decision bill: it decides the open status, keeps the meeting
 * card entry and the person entry consistent while the user edits, and prepares the data before
 * save and finish. On open, preOpenForm reads the stored record to pick view or edit status;
 * binding then seeds a meeting row and sets visibility and enablement from apostpattern and
 * appremmethod. propertyChanged routes headcount edits to personNumberChanged, rejects meetings on
 * an existing day, and passes person-row edits to handlePositionPropertyChanged, which links org,
 * company, position, job level and grade. These steps share state through the page cache:
 * errortime, perpositionchange, cache_positionchangetype, isWriteBack2 plus a row index, and
 * per-field timestamps. beforeDoOperation reads that state on save or finish, copying changed
 * person rows into perpositionentity and picking the final decision.
 */
package kd.sihc.soecadm.formplugin.web.discdeci;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.constants.DiscDeciConstants;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description 讨论决定编辑界面插件
 */
public final class DiscDeciBaseEdit extends HRCoreBaseBillEdit implements DiscDeciConstants, AppRemRegConstants, BeforeF7SelectListener {
    /**
     * Shared logger, written by setErrorTime when it records a failed headcount check and by
     * getDateInMinute when the round trip through the pattern fails.
     */
    private static final Log LOG = LogFactory.getLog(DiscDeciBaseEdit.class);
    // 格式化时间，年月日时分
    public static final String DATE_FORMAT_YEAR_TO_MINUIT = "yyyy-MM-dd HH:mm";
    // 人员任免登记Service
    private static final AppRemRegQueryService APP_REM_REG_QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);

    public static final String IS_WRITE_BACK_1 = "isWriteBack1";
    /**
     * 岗位回写行政组织时的缓存标记前缀
     */
    public static final String IS_WRITE_BACK_2 = "isWriteBack2";

    /**
     * Runs before the form is built, so changing the show parameter's status here decides whether
     * the bill opens read-only; the fields read are activitystatus, for the status choice, and
     * fullname, for the caption.
     */
    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        final BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();
        final Object pkId = showParameter.getPkId();
        String selectProperties = "activitystatus,fullname";

        final DynamicObject dynamicObject = HRBaseServiceHelper.create("soecadm_discdeci")
                .queryOriginalOne(selectProperties, pkId);
        // When no stored row is found, for example a bill not yet saved, the status and caption
        // are left as the caller passed them.
        if (dynamicObject != null){
            // 活动状态不为0时进入查看态
            if(!HRStringUtils.equals(dynamicObject.getString("activitystatus"), "0")){
                // 将表单的FormShowParameter参数status设置为OperationStatus.VIEW相当于setViewStatus()
                showParameter.setStatus(OperationStatus.VIEW);
                // 释放修改操作的互斥锁
                MutexHelper.release("soecadm_discdeci", "modify", pkId.toString());
            }

            // 带有openfromrec参数时进入编辑态
            if (showParameter.getCustomParam("openfromrec") != null) {
                // This check runs after the status check, so openfromrec wins: a record whose
                // activitystatus is "2" but opened with openfromrec still ends up in EDIT status.
                showParameter.setStatus(OperationStatus.EDIT);
            }

            // 动态设置标题
            showParameter.setCaption(
                    String.join("-",ResManager.loadKDString("讨论决定","DiscDeciBaseEdit_1", "sihc-soecadm-formplugin", new Object[0]),
                            dynamicObject.getString("fullname")));
        }
    }



    /**
     * Makes this plugin the F7 listener for the company, org, position, job, job level and job
     * grade lookups, so beforeF7Select can add filters to them. ncadrecategory only has batch fill
     * turned off and gets no listener, so beforeF7Select never sees it.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final BasedataEdit aCompany = getView().getControl("nacompany");
        aCompany.addBeforeF7SelectListener(this);
        final BasedataEdit aOrg = getView().getControl("naorg");
        aOrg.addBeforeF7SelectListener(this);

        final BasedataEdit aPosition = getView().getControl("naposition");
        aPosition.addBeforeF7SelectListener(this);
        final BasedataEdit aJob = getView().getControl("najob");
        aJob.addBeforeF7SelectListener(this);

        final BasedataEdit aJobLevel = getView().getControl("najoblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        // Batch fill is turned off for this lookup, and likewise for job grade below and for
        // ncadrecategory.
        aJobLevel.setF7BatchFill(false);

        final BasedataEdit aJobGrade = getView().getControl("najobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
        aJobGrade.setF7BatchFill(false);

        final BasedataEdit ncadrecategory = getView().getControl("ncadrecategory");
        ncadrecategory.setF7BatchFill(false);

    }

    /**
     * Runs before the data reaches the controls. It guarantees at least one meeting card, copies
     * each card's meettopic into meetnum by row index, and flags meetnum through
     * FormBizChangeUtils.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // 会议信息为空时新增一行
        if (CollectionUtils.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
            final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // An empty meeting entry gets one blank row, so the card loop below and afterBindData
            // always have a row to work on.
            model.createNewEntryRow("entryentity");
        }
        final CardEntry cardEntry = getEntry();
        // Card data row i is the same row as model row i, which is why the topic read from the
        // card can be written back with setValue at index i.
        for (int i = 0; i < cardEntry.getEntryData().getDataEntitys().length; i++) {
            final DynamicObject dataEntity = cardEntry.getEntryData().getDataEntitys()[i];
            final String topic = dataEntity.getString("meettopic");
            getModel().setValue("meetnum", topic,i);
        }
        // 设置meetnum字段的业务变更标记
        FormBizChangeUtils.setBizChanged(getModel().getDataEntity(), new String[]{"meetnum"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final CardEntry cardEntry = getEntry();
        int length = cardEntry.getEntryData().getDataEntitys().length;
        if (length > 0) {
            for (int tag = 0; tag < length; tag++){
                // The delete label is hidden only when a single card exists, so the last meeting
                // cannot be removed from the card itself. With 1 row, row 0 is hidden; with 3
                // rows, all three labels show.
                cardEntry.setChildVisible(length == 1 ? false : true, tag, "lbl_delete");
            }
        }

        // 根据岗位信息方式设置职位、岗位字段的可见性
        final String postPattern = (String) getModel().getValue("apostpattern");
        setVisibleByPostPattern(postPattern);

        // Enablement depends on appremmethod and on the linked registration, so it is recomputed
        // on every bind rather than kept in the layout.
        setAEntryEntityFieldDisEnable();

        // 任免方式有值时设为必填
        String appremMethod = (String) getModel().getValue("appremmethod");
        ComboEdit appremMethodControl = this.getView().getControl("appremmethod");
        // appremmethod is marked required only when it already holds a value; an empty value
        // leaves the field optional.
        appremMethodControl.setMustInput(!HRStringUtils.isEmpty(appremMethod));

        if(CollectionUtils.isEmpty(getModel().getDataEntity().getDynamicObjectCollection("naentryentity"))){
            // With no person rows at all, the panel flexpanelap12 is hidden.
            getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap12"});
        }

        // 设置标题显示
        Label label = getControl("activitytitleap");
        label.setText(ResManager.loadKDString("讨论决定","DiscDeciBaseEdit_1", "sihc-soecadm-formplugin", new Object[0]));

        // 查询任免登记的职位调整类型并存入页面缓存
        final DynamicObject appremreg = new HRBaseServiceHelper("soecadm_appremreg").loadOne("positionchangetype", getModel().getValue("appremregid"));
        // positionchangetype is cached for the napostype rule in propertyChanged. If the
        // registration is not found, nothing is cached, and that rule then treats the type as not
        // "0".
        if (!HRObjectUtils.isEmpty(appremreg)){
            this.getView().getPageCache().put("cache_positionchangetype", appremreg.getString("positionchangetype"));
        }
    }

    /**
     * 设置人员信息分录字段的可编辑性
     */
    private void setAEntryEntityFieldDisEnable() {
        // 任免方式为0时岗位类型、是否主岗可编辑，任免类型、任免原因组不可编辑；否则均不可编辑
        String appremMethod = (String) getModel().getValue("appremmethod");
        // Enablement is set for every person row. When appremmethod is "0", only the post type and
        // main-post flag can be edited; for any other value, including empty, all four fields stay
        // locked.
        for(int i = 0; i < getModel().getEntryEntity("naentryentity").size(); i++){
            if (HRStringUtils.equals(appremMethod, "0")) {
                getView().setEnable(Boolean.FALSE, i, new String[]{"naappointtype", "naapptreasongroup"});
                getView().setEnable(Boolean.TRUE, i, "napostype","isnamainpost");
            } else {
                getView().setEnable(Boolean.FALSE, i, new String[]{"napostype","isnamainpost","naappointtype", "naapptreasongroup"});
            }
        }
        // 任免方式为0且登记单存在免主岗记录时，首行岗位类型、是否主岗不可编辑
        if(HRStringUtils.equals(appremMethod, "0")) {
            // When the linked registration removes someone from a main post, row 0 loses its post
            // type and main-post editing even though the method is "0". The apostpattern reset in
            // propertyChanged keeps these values under the same condition.
            if(this.rEntryEntityContainsMainRem()) {
                getView().setEnable(Boolean.FALSE, 0, "napostype","isnamainpost");
            }
        }
    }

    /**
     * 根据岗位信息方式设置职位、岗位字段是否显示
     * @param postPattern 岗位信息方式
     */
    private void setVisibleByPostPattern(final String postPattern) {
        //没有填岗位信息方式，隐藏职位、岗位字段
        if (HRStringUtils.isEmpty(postPattern)){
            // An empty pattern and pattern "0" both hide job and position. A value outside "0" to
            // "2" matches no branch, so it leaves visibility as it was.
            getView().setVisible(Boolean.FALSE, new String[]{"najob", "naposition"});
        }

        //岗位信息方式为0，隐藏职位、岗位字段
        if (HRStringUtils.equals(postPattern, "0")){
            getView().setVisible(Boolean.FALSE, new String[]{"najob", "naposition"});
        }

        //岗位信息方式为1，显示岗位字段、隐藏职位字段
        if (HRStringUtils.equals(postPattern, "1")){
            getView().setVisible(Boolean.TRUE, new String[]{"naposition"});
            getView().setVisible(Boolean.FALSE, new String[]{"najob"});
        }

        //岗位信息方式为2，显示职位字段、隐藏岗位字段
        if (HRStringUtils.equals(postPattern, "2")){
            getView().setVisible(Boolean.TRUE, new String[]{"najob"});
            getView().setVisible(Boolean.FALSE, new String[]{"naposition"});
        }
    }

    /**
     * Sets a fromBillView option on every operation. Only save and finish get further handling:
     * they are cancelled right after a headcount error, and they carry edited person rows into
     * perpositionentity. Finish also picks the final decision and may change the activity status.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate source = (AbstractOperate) args.getSource();
        source.getOption().setVariableValue("fromBillView", "1");
        //保存或完成
        if (HRStringUtils.equals(source.getOperateKey(), "save") || HRStringUtils.equals(source.getOperateKey(), "finish")) {
            // checkTime is true when a headcount error was recorded less than a second ago, so a
            // save clicked together with the failed entry is cancelled instead of storing the
            // cleared field.
            if (checkTime()) {
                args.setCancel(true);
                return;
            }
            //人员岗位信息有改动时回写到任职信息
            if (HRStringUtils.equals(this.getPageCache().get("perpositionchange"), "change")) {
                // The change marker is only set by handlePositionPropertyChanged, so person rows
                // are copied only after a tracked field was edited. The marker is passed on as an
                // operation option.
                source.getOption().setVariableValue("perpositionchange", "change");
                // 人员信息
                final DynamicObjectCollection aEntryEntity = getModel().getEntryEntity("naentryentity");
                // 任职信息
                final DynamicObjectCollection perPositionEntity = getModel().getEntryEntity("perpositionentity");
                // 岗位信息方式
                final String apostpattern = (String) getModel().getValue("apostpattern");
                // Each person row is matched to a perpositionentity row by naentityid equal to
                // instanceid; only the first match is updated, and a person row with no match is
                // skipped.
                for (final DynamicObject aEntryRow : aEntryEntity) {
                    final long aEntityId = aEntryRow.getLong("naentityid");
                    perPositionEntity.stream().filter(row -> aEntityId == row.getLong("instanceid")).findFirst()
                            .ifPresent(perPositionEntityRow -> {
                        perPositionEntityRow.set("company", aEntryRow.get("nacompany"));
                        perPositionEntityRow.set("adminorg", aEntryRow.get("naorg"));
                        perPositionEntityRow.set("position", aEntryRow.get("naposition"));
                        perPositionEntityRow.set("job", aEntryRow.get("najob"));
                        perPositionEntityRow.set("joblevel", aEntryRow.get("najoblevel"));
                        perPositionEntityRow.set("jobgrade", aEntryRow.get("najobgrade"));
                        perPositionEntityRow.set("postype", aEntryRow.get("napostype"));
                        perPositionEntityRow.set("ismainpost", aEntryRow.get("isnamainpost"));
                        perPositionEntityRow.set("cadrecategory", aEntryRow.get("ncadrecategory"));
                        // postpattern comes from the header apostpattern, so every matched row
                        // gets the same value.
                        perPositionEntityRow.set("postpattern", apostpattern);
                    });
                }
            }
        }

        //完成
        if (HRStringUtils.equals(source.getOperateKey(), "finish")) {
            //将会议信息中会议时间最大的会议结论赋值给讨论决定的最终结论字段
            final DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Rows without meettime are ignored, and the row with the latest meettime supplies the
            // decision. For example, meetings at 09:00 and 14:00 give the 14:00 decision. If no
            // row has a time, finaldecision keeps its old value.
            entryEntity.stream().filter(dy -> Objects.nonNull(dy.getDate("meettime")))
                    .max(Comparator.comparing(dy -> dy.getDate("meettime")))
                    .ifPresent(dy -> getModel().setValue("finaldecision", dy.get("decision")));

            //查询任免登记单的任免状态
            final DynamicObject appRemRegDy = APP_REM_REG_QUERY_SERVICE.getAppRemReg(getModel().getDataEntity().getLong("appremregid"));
            // The registration is read fresh from AppRemRegQueryService at finish time instead of
            // from the form, so its current appremstatus is used.
            final String appremstatus = appRemRegDy.getString("appremstatus");
            //任免状态为D时，讨论决定的活动状态设置为2
            if ("D".equals(appremstatus)) {
                // Only status "D" changes activitystatus, to "2". Any other status leaves the
                // activity status as it was.
                getModel().setValue("activitystatus", "2");
            }
        }
    }

    /**
     * Stamps the current epoch milliseconds under errortime. Every failed headcount check in
     * personNumberChanged calls this right after clearing the field, and checkTime reads it on the
     * next save or finish.
     */
    private void setErrorTime() {
        final Date date = new Date();
        LOG.info("DiscDeciBaseEdit.setErrorTime errorTime is {}", date.getTime());
        this.getPageCache().put("errortime", String.valueOf(date.getTime()));
    }

    /**
     * The stamp is removed as soon as it is read, so at most one save is blocked per error. With
     * errortime 10000 and now 10400, 400 < 1000 and the save is cancelled; at 11500 it passes.
     */
    private boolean checkTime() {
        final String errortimeString = this.getPageCache().get("errortime");
        if (HRStringUtils.isNotEmpty(errortimeString)) {
            this.getPageCache().remove("errortime");
            final long errorTime = Long.parseLong(errortimeString);
            final Date date = new Date();
            final long time = date.getTime();
            //距上次校验出错不足1秒的操作不允许保存
            return time - errorTime < 1000;
        }
        return false;
    }

    /**
     * Handles operation results: it adds or refreshes meeting cards, switches the form to view
     * status after a successful finish, and clears the person-change marker.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if(operationResult != null) {
            // Operation messages are passed to OperateResultNumberConvertName for this entity only
            // when a result exists.
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_discdeci");
        }
        // 新增会议信息时在首行插入分录
        if (HRStringUtils.equals(operateKey, "newmeetentry")) {
            // A new meeting card goes in at index 0, so the newest meeting is shown first;
            // updateView then redraws the form with the added row.
            getModel().insertEntryRow("entryentity", 0);
            this.getView().updateView();
        }

        // 删除会议信息
        if (HRStringUtils.equals(operateKey, "deleteentry")) {
            this.getView().updateView();
        }

        // 完成成功后切换为查看态并刷新
        if (HRStringUtils.equals(operateKey, "finish") && operationResult != null && operationResult.isSuccess()) {
            // The status is set to VIEW before refresh, so the reloaded bill opens read-only. Only
            // the ids from a successful finish are passed to DiscDeciSendMsgCommon.openForm.
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
            final List<Object> successPkIds = operationResult.getSuccessPkIds();
            DiscDeciSendMsgCommon.openForm(this.getView(), successPkIds);
        }

        // 完成或者保存需要remove这个缓存
        if (HRStringUtils.equals(operateKey, "finish") || HRStringUtils.equals(operateKey, "save")) {
            // The marker is removed whether or not the operation succeeded, so the next save
            // copies person rows again only after another tracked field is edited.
            this.getPageCache().remove("perpositionchange");
        }
    }
    /**
     * @return 会议信息分录
     */
    private CardEntry getEntry() {
        // The meeting entry control is cast to CardEntry, which the binding and meeting-day code
        // need for getEntryData and child visibility.
        return getControl("entryentity");
    }

    /**
     * 校验是否为短时间内的重复修改
     * @param lastEditTime 上次修改的时间戳
     * @return 距上次修改不足0.5秒时返回true
     */
    private boolean checkoutErrorTime(final String lastEditTime) {
        // The argument is a millisecond timestamp stored by personNumberChanged. With a stored
        // 2000 and now 2300, 300 < 500 and the edit is treated as a repeat.
        final long errorTime = Long.parseLong(lastEditTime);
        final Date date = new Date();
        final long time = date.getTime();
        //距上次修改不足0.5秒视为重复操作
        return time - errorTime < 500;
    }

    /**
     * Dispatches by field name. Headcount fields return early, while the other branches can fall
     * through, so for any other field the call always ends in handlePositionPropertyChanged.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        //人数字段变化时进行人数校验
        final int currentRowIndex = e.getChangeSet()[0].getRowIndex();
        if (HRStringUtils.equals(name, "duenum") || HRStringUtils.equals(name, "actualnum") || HRStringUtils.equals(name, "agreenum")
                || HRStringUtils.equals(name, "disagreenum") || HRStringUtils.equals(name, "deferrednum")) {
            // The early return keeps headcount edits out of the person-row handling below.
            personNumberChanged(name, e);
            return;
        }
        //选择日期，会议信息不能选择重复日期
        if (HRStringUtils.equals(name, "meettime")) {
            //当前修改的会议日期
            final Object meetTimeObj = e.getChangeSet()[0].getNewValue();
            if (Objects.nonNull(meetTimeObj)) {
                //精确到分钟的新会议日期
                final Date meetTime = getDateInMinute((Date) meetTimeObj);
                final List<DynamicObject> entryEntity = Arrays.asList(getEntry().getEntryData().getDataEntitys());
                //与其他会议行的日期比较
                for (int i = 0; i < entryEntity.size(); i++) {
                    if (i != currentRowIndex) {
                        final Date entryMeetTime = entryEntity.get(i).getDate("meettime");
                        if (entryMeetTime != null) {
                            // Every other card with a time is checked through
                            // HRDateTimeUtils.dayEquals. The loop goes on after a match, so each
                            // matching card shows its own notification while the current row is
                            // cleared.
                            final boolean dayEquals = HRDateTimeUtils.dayEquals(meetTime, getDateInMinute(entryMeetTime));
                            if (dayEquals) {
                                //日期相同则清空当前行的会议日期并提示
                                getModel().initValue("meettime", null, currentRowIndex);
                                this.getView().updateView("meettime", currentRowIndex);
                                this.getView().showErrorNotification(
                                        ResManager.loadKDString("会议日期与历史会议日期重复。", "DiscDeciBaseEdit_2",
                                                "sihc-soecadm-formplugin", new Object[0]));
                            }
                        }
                    }
                }
            }
        }

        // 会议主题变化时刷新界面
        if (HRStringUtils.equals(name, "meettopic")) {
            // A topic change redraws the whole view.
            this.getView().updateView();
        }

        // 岗位信息方式变化时重新设置可见性并清空岗位相关字段
        if (HRStringUtils.equals(name, "apostpattern")) {
            // Changing the pattern resets visibility and then clears the position data on every
            // person row, because values chosen under the old pattern may not fit the new one.
            final String newValue = (String) e.getChangeSet()[0].getNewValue();
            setVisibleByPostPattern(newValue);
            // 人员信息
            final DynamicObjectCollection aentryentity = getModel().getEntryEntity("naentryentity");
            // 切换时重置值
            for (int i = 0; i < aentryentity.size(); i++) {
                getModel().setValue("najob", null, i);
                getModel().setValue("naposition", null, i);
                getModel().setValue("najoblevel", null, i);
                getModel().setValue("najobgrade", null, i);
                getModel().setValue("nacompany", null, i);
                getModel().setValue("naorg", null, i);
                // Post type and main-post flag are kept when the registration removes a main post,
                // matching the row-0 lock in setAEntryEntityFieldDisEnable. The registration is
                // queried again for each row.
                if(!this.rEntryEntityContainsMainRem()){
                    getModel().setValue("napostype", null, i);
                    getModel().setValue("isnamainpost", null, i);
                }
                // 任免方式为1时，干部类别也需要置空
                final String appremMethod = (String) getModel().getValue("appremmethod");
                // appremmethod is read inside the loop, but the value is the same for every row;
                // cadre category is cleared only for method "1".
                if (HRStringUtils.equals(appremMethod, "1")) {
                    getModel().setValue("ncadrecategory", null, i);
                }
            }
        }
        // For post type id "1020" the main-post flag follows the cached positionchangetype: "0"
        // gives "1", and anything else, including a missing cache entry, gives "0".
        if(HRStringUtils.equals(name, "napostype")){
            final Object napostype = getModel().getValue("napostype", currentRowIndex);
            if(Objects.nonNull(napostype) && "1020".equals(((DynamicObject) napostype).getString("id"))){
                // 职位调整类型
                final String cache_positionchangetype = this.getPageCache().get("cache_positionchangetype");
                // 岗位类型为1020时根据职位调整类型设置是否主岗
                getModel().setValue("isnamainpost","0".equals(cache_positionchangetype) ? "1" :
                        "0",currentRowIndex);
            }
        }

        // 人员信息分录相关字段处理
        this.handlePositionPropertyChanged(e);
    }

    /**
     * 人数字段变化时校验应到、实到、同意、不同意、弃权人数
     */
    private void personNumberChanged(final String name, final PropertyChangedArgs e) {
        // Validates the meeting headcounts: due must be at least agree + disagree + deferred,
        // actual must be at least agree + disagree, and actual must not exceed due. A rejected
        // value is cleared, shown and stamped with setErrorTime.
        boolean dueLessActual = false;
        final int currentRowIndex = e.getChangeSet()[0].getRowIndex();

        final Object value = this.getModel().getValue("actualnum", currentRowIndex);
        // The repeat guard is keyed by field name plus the current actualnum, for example
        // "agreenum5". If the same key was stamped under 500 ms ago, the field is cleared without
        // validation. An older stamp is neither refreshed nor removed.
        final String timeString = this.getPageCache().get(name + value);
        if (HRStringUtils.isNotEmpty(timeString)) {
            if (checkoutErrorTime(timeString)) {
                getModel().initValue(name, null, currentRowIndex);
                this.getView().updateView(name, currentRowIndex);
                this.getPageCache().remove(name + value);
                return;
            }
        } else {
            final Date date = new Date();
            this.getPageCache().put(name + value, String.valueOf(date.getTime()));
        }

        // 同意人数 不同意人数 弃权人数
        int agreeNum = 0;
        int disAgreeNum = 0;
        int deferredNum = 0;
        // 统计
        agreeNum = getIntValue("agreenum");
        disAgreeNum = getIntValue("disagreenum");
        deferredNum = getIntValue("deferrednum");

        if (HRStringUtils.equals(name, "duenum")) {
            //应到人数空直接返回
            if (this.getModel().getValue("duenum", currentRowIndex) == null) {
                return;
            }
            final int newValue = (int) this.getModel().getValue("duenum", currentRowIndex);
            // For example, due 8 with actual 9 sets dueLessActual, which is reported after the
            // branches.
            if (getIntValue("actualnum") > newValue) {
                // 实到人数大于应到人数
                dueLessActual = true;
            } else if ((Objects.nonNull(this.getModel().getValue("agreenum"))
                    || Objects.nonNull(this.getModel().getValue("disagreenum"))
                    || Objects.nonNull(this.getModel().getValue("deferrednum"))) && newValue < agreeNum + disAgreeNum + deferredNum) {
                // For example, due 10 with agree 6, disagree 3 and deferred 2 gives 11 > 10, so
                // due is cleared.
                getModel().initValue(name, null, currentRowIndex);
                this.getView().updateView(name, currentRowIndex);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", "DiscDeciBaseEdit_3",
                                "sihc-soecadm-formplugin", new Object[0]));
                setErrorTime();
                return;
            }
        } else if (HRStringUtils.equals(name, "actualnum")) {
            // Clearing actual also clears agree, because agree may have been filled from actual
            // below.
            if (this.getModel().getValue("actualnum", currentRowIndex) == null) {
                //把同意人数直接清空
                getModel().initValue("agreenum", null, currentRowIndex);
                this.getView().updateView("agreenum", currentRowIndex);
                return;
            }
            final int newValue = (int) this.getModel().getValue("actualnum", currentRowIndex);
            int dueNum = getIntValue("duenum");
            // The actual > due rule applies only when due has a value; an empty due gives dueNum
            // 0, but the rule is skipped.
            if (newValue > dueNum && Objects.nonNull(this.getModel().getValue("duenum"))) {
                // 实到人数大于应到人数
                dueLessActual = true;
            } else if (!Objects.nonNull(this.getModel().getValue("agreenum")) && !Objects.nonNull(this.getModel().getValue("disagreenum"))) {
                // 同意、不同意人数均为空时，同意人数默认等于实到人数
                this.getModel().setValue("agreenum", newValue, currentRowIndex);
            } else if (newValue < agreeNum + disAgreeNum) {
                // For example, actual 4 with agree 3 and disagree 2 gives 5 > 4, so both actual
                // and agree are cleared.
                getModel().initValue(name, null, currentRowIndex);
                //实到人数的值填写有问题时，清空实到人数和联动的同意人数
                getModel().initValue("agreenum", null, currentRowIndex);
                this.getView().updateView("agreenum", currentRowIndex);
                this.getView().updateView(name, currentRowIndex);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("实到人数必须大于或等于同意人数和不同意人数的总和。", "DiscDeciBaseEdit_4",
                                "sihc-soecadm-formplugin", new Object[0]));
                setErrorTime();
                return;
            }
        }
        // Only reached when the due or actual branch set the flag and due has a value; the edited
        // field is cleared, whichever of the two it was.
        if (dueLessActual && Objects.nonNull(this.getModel().getValue("duenum"))) {
            getModel().initValue(name, null, currentRowIndex);
            this.getView().updateView(name, currentRowIndex);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("应到人数必须大于或等于实到人数。", "DiscDeciBaseEdit_0",
                            "sihc-soecadm-formplugin", new Object[0]));
            setErrorTime();
            return;
        }

        // Agree is checked against actual without deferred, then against due with deferred. For
        // example, actual 8, disagree 3 and new agree 6 gives 9 > 8, so agree is rejected.
        if (HRStringUtils.equals(name, "agreenum")) {
            if (this.getModel().getValue("agreenum", currentRowIndex) == null) {
                return;
            }
            final int newValue = (int) this.getModel().getValue("agreenum", currentRowIndex);
            if (this.getModel().getValue("actualnum", currentRowIndex) != null) {
                final int actualNum = getIntValue("actualnum");
                if (actualNum < newValue + disAgreeNum) {
                    getModel().initValue(name, null, currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("实到人数必须大于或等于同意人数和不同意人数的总和。", "DiscDeciBaseEdit_4",
                                    "sihc-soecadm-formplugin", new Object[0]));
                    setErrorTime();
                    return;
                }
            }
            if (this.getModel().getValue("duenum", currentRowIndex) != null) {
                final int dueNum = getIntValue("duenum");
                if (dueNum < newValue + disAgreeNum + deferredNum) {
                    getModel().initValue(name, null, currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", "DiscDeciBaseEdit_3",
                                    "sihc-soecadm-formplugin", new Object[0]));
                    setErrorTime();
                    return;
                }
            }
        }

        // Disagree mirrors the agree checks with the roles of the two values swapped.
        if (HRStringUtils.equals(name, "disagreenum")) {
            if (this.getModel().getValue("disagreenum", currentRowIndex) == null) {
                return;
            }
            final int newValue = (int) this.getModel().getValue("disagreenum", currentRowIndex);
            if (this.getModel().getValue("actualnum", currentRowIndex) != null) {
                final int actualNum = getIntValue("actualnum");
                if (actualNum < newValue + agreeNum) {
                    getModel().initValue(name, null, currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("实到人数必须大于或等于同意人数和不同意人数的总和。", "DiscDeciBaseEdit_4",
                                    "sihc-soecadm-formplugin", new Object[0]));
                    setErrorTime();
                    return;
                }
            }
            if (this.getModel().getValue("duenum", currentRowIndex) != null) {
                final int dueNum = getIntValue("duenum");
                if (dueNum < newValue + agreeNum + deferredNum) {
                    getModel().initValue(name, null, currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", "DiscDeciBaseEdit_3",
                                    "sihc-soecadm-formplugin", new Object[0]));
                    setErrorTime();
                    return;
                }
            }
        }
        // Deferred is checked only against due, since the actual rule covers only agree and
        // disagree. For example, due 10, agree 5, disagree 3 and deferred 3 gives 11 > 10, so
        // deferred is cleared.
        if (HRStringUtils.equals(name, "deferrednum")) {
            if (this.getModel().getValue("deferrednum", currentRowIndex) == null) {
                return;
            }
            final int newValue = (int) this.getModel().getValue("deferrednum", currentRowIndex);
            if (this.getModel().getValue("duenum", currentRowIndex) != null) {
                final int dueNum = getIntValue("duenum");
                if (dueNum < newValue + agreeNum + disAgreeNum) {
                    getModel().initValue(name, null, currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", "DiscDeciBaseEdit_3",
                                    "sihc-soecadm-formplugin", new Object[0]));
                    setErrorTime();
                }
            }
        }
    }

    /**
     * 处理人员信息岗位相关属性值改变事件
     *
     * @param e 属性改变事件参数
     */
    private void handlePositionPropertyChanged(final PropertyChangedArgs e) {
        // The row index comes from the person entry's current row, not from the change set, so the
        // edit is assumed to be on the focused person row.
        final String name = e.getProperty().getName();
        // 当前的人员信息
        final DynamicObjectCollection aEntryEntity = getModel().getEntryEntity("naentryentity");
        final int currentRowIndex = getModel().getEntryCurrentRowIndex("naentryentity");
        // An edit to any of these eleven fields sets perpositionchange, which beforeDoOperation
        // reads to copy person rows on save or finish.
        if(Stream.of("nacompany", "naorg", "naposition", "najob", "najoblevel", "najobgrade",
                "ncadrecategory", "napostype", "isnamainpost", "naappointtype", "naapptreasongroup").anyMatch(key -> HRStringUtils.equals(key, name))){
            this.getPageCache().put("perpositionchange", "change");
        }

        // 手动修改行政组织时清空岗位，由岗位回写行政组织时保留岗位
        if ("naorg".equals(name)) {
            // 岗位回写行政组织的标记
            final String isWriteBack2 = this.getView().getPageCache().get(IS_WRITE_BACK_2 + currentRowIndex);
            // 手动修改机构将岗位信息置空
            if (isWriteBack2 != null){
                // The flag exists only when isPositionRepeat wrote this org from the chosen
                // position, so that position is kept and the flag is used up. A manual org change
                // has no flag and clears the position.
                this.getView().getPageCache().remove(IS_WRITE_BACK_2 + currentRowIndex);
            } else {
                getModel().setValue("naposition", null, currentRowIndex);
            }
            final DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("naorg");
            // 组织属性调整时公司字段也要调整
            if (aOrg != null) {
                // Company always follows the org's belongcompany. Clearing the org clears both
                // company and position.
                getModel().setValue("nacompany", aOrg.getDynamicObject("belongcompany"), currentRowIndex);
            } else {
                getModel().setValue("nacompany", null, currentRowIndex);
                getModel().setValue("naposition", null, currentRowIndex);
            }
        } else if ("naposition".equals(name)) {
            // A new position may first fill the org, then resets job grade and level from the
            // ranges allowed for it.
            this.isPositionRepeat(aEntryEntity, currentRowIndex);
            this.setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if("najob".equals(name)) {
            this.setJobLevelAndGradeDefaultValue(currentRowIndex);
        }
    }

    /**
     * 可选范围唯一时设置职级、职等默认值，否则清空
     *
     * @param index 分录行号
     */
    private void setJobLevelAndGradeDefaultValue(int index) {

        // Both ranges come from JobSelectDomainService for the current view. A range with exactly
        // one id fills the field; an empty range or one with two or more ids clears it.
        final List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(getView());
        final List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(getView());

        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1){
            getModel().setValue("najobgrade", jobGradeF7Range.get(0),index);
        } else {
            getModel().setValue("najobgrade", null,index);
        }

        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1){
            getModel().setValue("najoblevel", jobLevelF7Range.get(0),index);
        } else {
            getModel().setValue("najoblevel", null,index);
        }
    }

    /**
     * 人员信息-岗位字段值改变时判断是否为标准岗位 为非标准岗位时需要填充机构信息
     *
     * @param aEntryEntity  人员信息分录
     * @param currentRowIndex  当前行
     */
    private void isPositionRepeat(final DynamicObjectCollection aEntryEntity, final int currentRowIndex) {
        // 岗位
        final DynamicObject aPosition = aEntryEntity.get(currentRowIndex).getDynamicObject("naposition");
        // Clearing the position returns early and changes nothing else on the row.
        if (aPosition == null) {
            return;
        }
        //是否标准岗
        final String isstandardpos = aPosition.getString("isstandardpos");
        // Only positions with isstandardpos "0" push their adminorg into the row; other positions
        // leave the org as it is.
        if ("0".equals(isstandardpos)) {
            boolean isUpdateOrg = true;
            //获取机构信息
            if (getModel().getValue("naorg", currentRowIndex) != null) {
                // When the row's org id equals the position's adminorg id, no write-back is needed
                // and the flag is not set.
                final long aOrgId = ((DynamicObject) getModel().getValue("naorg", currentRowIndex)).getLong("id");
                final long aPositionOrgId = aPosition.getDynamicObject("adminorg").getLong("id");
                if (aPositionOrgId == aOrgId) {
                    //机构id与岗位机构id不同时才需更新行政组织
                    isUpdateOrg = false;
                }
            }
            if (isUpdateOrg){
                // 反填时存入记录便于判断值是否为手动修改
                this.getView().getPageCache().put(IS_WRITE_BACK_2 + currentRowIndex, "1");
                getModel().setValue("naorg", aPosition.getDynamicObject("adminorg"), currentRowIndex);
            }
        }
    }

    /**
     * Cuts a date to whole minutes by formatting it with the minute pattern and parsing it back;
     * for example, 10:15:42.300 becomes 10:15:00.000. A new SimpleDateFormat is made on each call,
     * since that class is not thread-safe.
     */
    public static Date getDateInMinute(Date date) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_YEAR_TO_MINUIT);
        try {
            date = dateFormat.parse(dateFormat.format(date));
        } catch (ParseException ex) {
            LOG.error("getDateInMinute", ex);
            // A parse failure is logged and rethrown unchecked, so callers never get a partly
            // truncated date.
            throw new RuntimeException(ex);
        }
        return date;
    }


    /**
     * Reads the property at the meeting entry's current row, so it matches the edited row only
     * when that row has focus.
     */
    private int getIntValue(final String property) {
        final int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        final Object value = getModel().getValue(property, currentRowIndex);
        return getIntValue(value);
    }

    /**
     * Null becomes 0, so an empty headcount adds nothing to the totals; any other value is unboxed
     * to int.
     */
    private int getIntValue(Object valueObj) {
        if (Objects.isNull(valueObj)) {
            return 0;
        }
        return (int) valueObj;
    }

    /**
     * 人员信息部分F7过滤条件
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        // The admin-org permission result is fetched on every lookup open, before the field is
        // known, and then drives the org and position filters.
        final String name = beforeF7SelectEvent.getProperty().getName();
        // 任免登记的行政组织权限范围
        final AuthorizedOrgResult authorizedAdminOrgs = AuthorityExternalService.getAuthorizedAdminOrgs(RequestContext.get().getCurrUserId(), "soecadm",
                "soecadm_appremreg", "47150e89000000ac");
        // 人员信息分录行
        final int currentRowIndex = getModel().getEntryCurrentRowIndex("naentryentity");
        // The org lookup hides struct_project and, without all-org permission, is limited by an id
        // filter from AuthorityDomainService.
        if ("naorg".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            if (!authorizedAdminOrgs.isHasAllOrgPerm()) {
                beforeF7SelectEvent.addCustomQFilter(AuthorityDomainService.getAdminOrgFilter("id"));
            }
        } else if ("naposition".equals(name)) {
            // 根据行政组织权限过滤岗位
            if (!authorizedAdminOrgs.isHasAllOrgPerm()) {
                // Positions are filtered on their adminorg field using the same permission, and
                // then narrowed to the org already chosen on the row, if any.
                beforeF7SelectEvent.addCustomQFilter(AuthorityDomainService.getAdminOrgFilter("adminorg"));
            }
            // 通过行政组织再次过滤 只展现行政组织下属的岗位
            if (getModel().getValue("naorg", currentRowIndex) != null) {
                final long adminorgId = ((DynamicObject) getModel().getValue("naorg", currentRowIndex)).getLong("id");
                new ActivityFormCommonService().positionFilter(adminorgId, beforeF7SelectEvent);
            }
        } else if ("najob".equals(name)) {
            // Job, job level and job grade lookups are given to domain services; job level and
            // grade use the view state, matching setJobLevelAndGradeDefaultValue.
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        }else if ("najoblevel".equals(name)) {
            JobSelectDomainService.handleJobLevelF7SelectEvt(this.getView(), beforeF7SelectEvent);
        }else if ("najobgrade".equals(name)) {
            JobSelectDomainService.handleJobGradeF7SelectEvt(this.getView(), beforeF7SelectEvent);
        }
    }

    /**
     * 任免登记单的免职分录中是否存在免职、主岗且岗位类型非兼职的记录
     */
    private boolean rEntryEntityContainsMainRem() {
        // The registration is loaded through APP_REM_REG_QUERY_SERVICE on every call, including
        // once per person row in the apostpattern reset.
        final DynamicObject appRemRegDy = APP_REM_REG_QUERY_SERVICE.getAppRemReg(getModel().getDataEntity().getLong("appremregid"));
        final DynamicObjectCollection rentryentity = appRemRegDy.getDynamicObjectCollection("rentryentity");
        if (rentryentity != null){
            for (final DynamicObject entry : rentryentity){
                final String isrmainpost = entry.getString("isrmainpost");
                final String isremjob = entry.getString("isremjob");
                final long rPosTypeId = entry.getLong("rpostype.id");
                // A row matches only when isremjob and isrmainpost are both "1" and its post type
                // id differs from AppRemAffairsConstants.POSTYPE_PARTTIME_ID.
                if(HRStringUtils.equals(isremjob, "1") && "1".equals(isrmainpost)
                        && !AppRemAffairsConstants.POSTYPE_PARTTIME_ID.equals(rPosTypeId)) {
                    return true;
                }
            }
        }
        // Returns false when the registration has no removal entry or no row meets all three
        // conditions.
        return false;
    }
}
