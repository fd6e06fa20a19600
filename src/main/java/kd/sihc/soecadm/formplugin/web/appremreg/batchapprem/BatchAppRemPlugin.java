/*
 * Drives the edit form of a batch appointment and removal bill whose rows sit in the "apprementry"
 * grid. On load it moves rows whose submitstatus is "C" to the top. It then sets the view to
 * read-only or editable from the bill status, and a page-cache flag "save" tracks unsaved grid
 * edits between the modifyentry and save operations. While a row is edited, propertyChanged keeps
 * admin org, company, position, job grade and job level consistent with one another.
 * beforeF7Select narrows each base-data picker by permissions, by the row's org or by ranges
 * computed from the row's post data.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem;

import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.common.constants.BatchAppRemConstants;

import org.apache.commons.lang3.ObjectUtils;

/**
 * One beforeF7Select method serves every base-data field registered in registerListener and
 * branches on the property name. The grid fields always act on the grid's current row.
 */
public final class BatchAppRemPlugin extends HRCoreBaseBillEdit implements BeforeF7SelectListener, BatchAppRemConstants {

    private static final Log LOG = LogFactory.getLog(BatchAppRemPlugin.class);
    /**
     * Keys of buttons registered for click events; DELETEENTRY also names a button whose
     * visibility setPageStatus toggles.
     */
    public static final String IMPORTENTRY = "importentry";
    public static final String DELETEENTRY = "deleteentry";
    public static final String IS_WRITE_BACK_ONE = "isWriteBackOne";
    /**
     * Prefix of a per-row page-cache key, with the row index appended, so row 3 uses
     * "isWriteBackTwo3". The position branch of propertyChanged sets it, and the adminorg branch
     * reads and removes it.
     */
    public static final String IS_WRITE_BACK_TWO = "isWriteBackTwo";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[]{IMPORTENTRY, DELETEENTRY, "batchsubmit", "refresh"});
        Toolbar headToolBar = (Toolbar) this.getControl("tbmain");
        // Toolbar item clicks reach itemClick, where this class handles only "refresh" and leaves
        // the rest to the superclass.
        headToolBar.addItemClickListener(this);
        BasedataEdit aCompany = (BasedataEdit) this.getView().getControl("company");
        aCompany.addBeforeF7SelectListener(this);
        BasedataEdit aOrg = (BasedataEdit) this.getView().getControl("adminorg");
        aOrg.addBeforeF7SelectListener(this);
        BasedataEdit aPosition = (BasedataEdit) this.getView().getControl("position");
        aPosition.addBeforeF7SelectListener(this);
        BasedataEdit aJob = (BasedataEdit) this.getView().getControl("job");
        aJob.addBeforeF7SelectListener(this);
        BasedataEdit aJobGrade = (BasedataEdit) this.getView().getControl("jobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
        // Batch fill is off for grade and level because their allowed values are computed per row
        // in handleJobLevelOrGradeF7.
        aJobGrade.setF7BatchFill(false);
        BasedataEdit aJobLevel = (BasedataEdit) this.getView().getControl("joblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        aJobLevel.setF7BatchFill(false);
        // The r- and a-prefixed appointment-type and reason-group fields share one branch each in
        // beforeF7Select, which maps the prefix to a type code.
        BasedataEdit rAppointType = (BasedataEdit) this.getView().getControl("rappointtype");
        rAppointType.addBeforeF7SelectListener(this);
        BasedataEdit aAppointType = (BasedataEdit) this.getView().getControl("aappointtype");
        aAppointType.addBeforeF7SelectListener(this);
        BasedataEdit rApptReasonGroup = (BasedataEdit) this.getView().getControl("rapptreasongroup");
        rApptReasonGroup.addBeforeF7SelectListener(this);
        BasedataEdit aApptReasonGroup = (BasedataEdit) this.getView().getControl("aapptreasongroup");
        aApptReasonGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void loadData(LoadDataEventArgs eventArgs) {
        super.loadData(eventArgs);
    }

    /**
     * 将提交状态为失败的分录行排到最前面
     *
     * @param eventObject
     */
    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        eventObject.getSource();
        // Both lists keep the original relative order, so rows with submitstatus B, C, empty, C
        // come back in the order 2, 4, 1, 3.
        DynamicObjectCollection collection = getModel().getEntryEntity("apprementry");
        List<DynamicObject> faildList =
                collection.stream().filter(entry -> "C".equals(entry.getString("submitstatus"))).collect(Collectors.toList());
        List<DynamicObject> otherList =
                collection.stream().filter(entry -> !"C".equals(entry.getString("submitstatus"))).collect(Collectors.toList());
        // Both lists are built before the clear, so no row is lost. The changed flag is reset
        // after the clear because the cancel operation asks for confirmation whenever
        // getDataChanged is true.
        collection.clear();
        getModel().setDataChanged(false);
        collection.addAll(faildList);
        collection.addAll(otherList);
    }

    /**
     * 按单据状态设置页面状态和按钮可见性
     *
     * @param eventObject
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        String status = (String) getModel().getValue("status");
        // Only "A" and "C" give a plain read-only view. "B" and "D" get edit status, but
        // setPageStatus(TRUE) still hides the editing buttons and locks the grid until
        // modifyentry. Those two codes also drop any leftover "save" flag.
        if ("A".equals(status) || "C".equals(status)) {
            getView().setStatus(OperationStatus.VIEW);
        } else if ("D".equals(status) || "B".equals(status)) {
            getPageCache().remove("save");
            getView().setStatus(OperationStatus.EDIT);
            setPageStatus(Boolean.TRUE);
        } else {
            // An empty status here means a bill with no stored status yet. Any other non-empty
            // code leaves the buttons and panels as the layout defines them.
            if (HRStringUtils.isEmpty(status)) {
                // 隐藏一些按钮
                getView().setVisible(Boolean.FALSE, "cancle", "saveentry", "modifyentry");
                // 隐藏修改人和修改时间
                getView().setVisible(Boolean.FALSE, "panelmodifer", "panelmodiftime");
            }
        }
        // The labels and the tip are rebuilt on every bind, so after a refresh they show the saved
        // times and the current status.
        this.setTimeLable();
        setTipsShowOrHide();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if (HRStringUtils.equals(operateKey, "batchsubmit")) {
            // 修改后未保存时不允许提交
            if (HRStringUtils.equals("1", getPageCache().get("save"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请保存后重试。", "BatchAppRemPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals("save", operateKey)) {
            // The status is written before the save runs, so it is stored with this save. If one
            // or more rows still have submitstatus "C", the status is left unchanged.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("apprementry");
            List<DynamicObject> faildList =
                    entryEntity.stream().filter(entry -> ("C".equals(entry.getString("submitstatus")))).collect(Collectors.toList());
            if (faildList.isEmpty()) {
                getModel().setValue("status", "C");// 没有提交状态为C的行时，将单据状态设置为C
            }

        } else if (HRStringUtils.equals("cancle", operateKey)) {
            boolean dataChanged = getModel().getDataChanged();
            // An unchanged model lets cancel run with no prompt. Otherwise the operation is
            // stopped first, and the user's choice arrives in confirmCallBack through the
            // "continue_close" key.
            if (dataChanged) {
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                // Custom captions: the Cancel result is labelled to return to editing and the Yes
                // result to cancel directly.
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("返回编辑", "BatchAppRemPlugin_4", "sihc-soecadm-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("直接取消", "BatchAppRemPlugin_5", "sihc-soecadm-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接取消？", "BatchAppRemPlugin_3", "sihc-soecadm-formplugin", new Object[0]) + "\r\n"
                        + ResManager.loadKDString("若不保存，将丢失这些更改。", "BillView_4", "bos-form-mvc", new Object[0]);
                // The regex matches a literal backslash-r-backslash-n sequence that may appear in
                // the loaded resource text and turns it into a real line break. The CRLF joined in
                // code above is already real and is left unchanged.
                msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                getView().showConfirm(msg, getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (HRStringUtils.equals("save", operateKey) && operationResult != null && operationResult.isSuccess()) {
            // A successful save ends edit mode: the flag is cleared, the grid is locked and the
            // buttons reset, and refresh reloads the form.
            getPageCache().remove("save");
            setPageStatus(Boolean.TRUE);
            // 刷新整个界面
            getView().invokeOperation("refresh");
        } else if (HRStringUtils.equals("modifyentry", operateKey)) {
            // Opens the grid for editing and sets the flag that blocks batchsubmit until the next
            // save.
            getPageCache().put("save", "1");
            setPageStatus(Boolean.FALSE);
        } else if (HRStringUtils.equals("batchsubmit", operateKey)) {
            // On success the parent view is notified and sent this form's action before this form
            // closes. On failure the form stays open and the tip is re-evaluated from the current
            // status.
            if (operationResult.isSuccess()) {
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    parentView.showSuccessNotification(ResManager.loadKDString("提交成功。", "BatchAppRemPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                }
                getView().sendFormAction(parentView);
                getView().close();
            } else {
                // 刷新提示
                setTipsShowOrHide();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // The index comes from the grid's current row, so every branch assumes the change was made
        // on that row.
        DynamicObjectCollection aEntryEntity = getModel().getEntryEntity("apprementry");
        // 获取当前的分录行索引
        int currentRowIndex = getModel().getEntryCurrentRowIndex("apprementry");
        if ("adminorg".equals(name)) {
            DynamicObject adminOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("adminorg");
            // Company follows the chosen org's belongcompany and is cleared with it.
            if (adminOrg != null) {
                getModel().setValue("company", aEntryEntity.get(currentRowIndex).getDynamicObject("adminorg")
                        .getDynamicObject("belongcompany"), currentRowIndex);
            } else {
                getModel().setValue("company", null, currentRowIndex);
            }
            // 行政组织是由岗位回写的，则不清空岗位
            String isWriteBackTwo = getView().getPageCache().get(IS_WRITE_BACK_TWO + currentRowIndex);

            // A present flag means the position branch wrote this org. It is consumed so the next
            // manual org change clears position again, and the method returns before that clear.
            if (isWriteBackTwo != null) {
                getView().getPageCache().remove(IS_WRITE_BACK_TWO + currentRowIndex);
                return;
            }
            // 清空岗位
            getModel().setValue("position", null, currentRowIndex);
        } else if ("position".equals(name)) {
            DynamicObject position = aEntryEntity.get(currentRowIndex).getDynamicObject("position");
            if (position != null) {
                // isstandardpos为0时，按岗位回写行政组织
                String isstandardpos = position.getString("isstandardpos");
                // Write-back happens only when isstandardpos is "0" and the position's org differs
                // from the row's. For example, row org 100 with position org 100 changes nothing
                // and leaves no flag. With position org 200, the flag is stored first and adminorg
                // is then set to 200. The resulting adminorg change updates company, finds the
                // flag and keeps the position.
                if ("0".equals(isstandardpos)) {
                    boolean isUpdateOrg = true;
                    if (getModel().getValue("adminorg", currentRowIndex) != null) {
                        long adminOrgId = ((DynamicObject) getModel().getValue("adminorg", currentRowIndex)).getLong("id");
                        long aPositionOrgId = position.getDynamicObject("adminorg").getLong("id");
                        if (aPositionOrgId == adminOrgId) {
                            isUpdateOrg = false;
                        }
                    }

                    if (isUpdateOrg) {
                        // 做标记，避免行政组织变更时清空岗位
                        getView().getPageCache().put(IS_WRITE_BACK_TWO + currentRowIndex, "1");
                        getModel().setValue("adminorg", position.getDynamicObject("adminorg"), currentRowIndex);
                    }
                }
                // Runs whether or not the org was written back, so picking a position always
                // recomputes the grade and level defaults.
                setJobLevelAndGradeDefaultValue(currentRowIndex);
            } else {
                // Clearing the position also clears grade and level, and no default is computed.
                getModel().setValue("jobgrade", null, currentRowIndex);
                getModel().setValue("joblevel", null, currentRowIndex);
            }
        } else if ("job".equals(name)) {
            // A job change recomputes the defaults too, which matters when apostpattern is "2" and
            // job is the source object.
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        }
    }

    /**
     * 确认直接取消后刷新页面
     *
     * @param evt 确认框事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only Yes acts. Any other result leaves the form as it was, and the cancel operation was
        // already stopped in beforeDoOperation.
        if (evt.getResult() == MessageBoxResult.Yes) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 设置页面状态
     *
     * @param visible -是否只读
     */
    private void setPageStatus(Boolean visible) {
        // 控制按钮
        getView().setVisible(!visible, "cancle", "saveentry", DELETEENTRY);
        getView().setVisible(visible, "modifyentry");
        getView().setEnable(Boolean.valueOf(!visible), "apprementry");
    }

    /**
     * 依据当前行的岗位形态设置职等和职级默认值
     * 可选范围只有一个值时默认带出，否则清空
     *
     * @param currentRowIndex -当前行索引
     */
    private void setJobLevelAndGradeDefaultValue(int currentRowIndex) {
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("apprementry", currentRowIndex);
        String postpattern = entryRowEntity.getString("apostpattern");
        DynamicObject position = null;
        // apostpattern picks the source object: "2" uses job, "1" uses position and "0" uses
        // stposition. Any other value leaves it null, and null is passed to both range queries.
        if ("2".equals(postpattern)) {
            // 取职位
            position = entryRowEntity.getDynamicObject("job");
        } else if ("1".equals(postpattern)) {
            // 取岗位
            position = entryRowEntity.getDynamicObject("position");
        } else if ("0".equals(postpattern)) {
            // 取标准岗位
            position = entryRowEntity.getDynamicObject("stposition");
        }
        // 获取职等的可选范围
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7RangeByPosition(postpattern, position);
        // 获取职级的可选范围
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7RangeByPosition(postpattern, position);
        // A default is set only when the range has exactly one id. A null list, an empty list or
        // several candidates clear the field. For example, [5] sets id 5 and [5, 7] clears it. Any
        // earlier manual choice is overwritten each time this runs.
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            getModel().setValue("jobgrade", jobGradeF7Range.get(0), currentRowIndex);
        } else {
            getModel().setValue("jobgrade", null, currentRowIndex);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            getModel().setValue("joblevel", jobLevelF7Range.get(0), currentRowIndex);
        } else {
            getModel().setValue("joblevel", null, currentRowIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        int currentRowIndex = getModel().getEntryCurrentRowIndex("apprementry");
        // The company picker combines the admin-org permission filter on "id" with an org-type
        // filter on the two listed standard type ids. It also tells the picker form to hide
        // structure projects.
        if ("company".equals(name)) {
            // 控制行政组织
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            // 控制单位
            QFilter adminOrgTypeQFilter = new QFilter("orgtype.adminorgtypestd.id", "in", ImmutableList.of(1010L, 1020L));
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            beforeF7SelectEvent.addCustomQFilter(adminOrgTypeQFilter);
            // 隐藏结构项目
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
        } else if ("adminorg".equals(name)) {
            // 隐藏结构项目
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            // 控制行政组织
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
        } else if ("position".equals(name)) {
            // 按行政组织权限控制岗位
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            if (getModel().getValue("adminorg", currentRowIndex) != null) {
                // 按当前行的行政组织过滤岗位
                long adminorgId = ((DynamicObject) getModel().getValue("adminorg", currentRowIndex)).getLong("id");
                ActivityFormCommonService formCommonService = new ActivityFormCommonService();
                formCommonService.positionFilter(adminorgId, beforeF7SelectEvent);
            }
        } else if ("job".equals(name)) {
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("joblevel".equals(name)) {
            // 职级F7的过滤器
            handleJobLevelOrGradeF7(beforeF7SelectEvent, currentRowIndex, "joblevel");
        } else if ("jobgrade".equals(name)) {
            // 职等F7的过滤器
            handleJobLevelOrGradeF7(beforeF7SelectEvent, currentRowIndex, "jobgrade");
        } else if ("rappointtype".equals(name) || "aappointtype".equals(name)) {
            // 控制任免类型
            String appRemType = "aappointtype".equals(name) ? "1" : "2";
            AppointTypeQueryService appointTypeQueryService = ServiceFactory.getService(AppointTypeQueryService.class);
            QFilter appRemTypeFilter = appointTypeQueryService.getAppointTypeFilter(appRemType);
            beforeF7SelectEvent.addCustomQFilter(appRemTypeFilter);
        } else if ("rapptreasongroup".equals(name) || "aapptreasongroup".equals(name)) {
            // The reason-group pickers use the same mapping: "1" for the a-prefixed field and "2"
            // for the r-prefixed one.
            String appRemType = "aapptreasongroup".equals(name) ? "1" : "2";
            ApptReasonGroupQueryService apptReasonGroupQueryService = ServiceFactory.getService(ApptReasonGroupQueryService.class);
            QFilter reasonGroupFilter = apptReasonGroupQueryService.getApptReasonGroupFilter(appRemType);
            beforeF7SelectEvent.addCustomQFilter(reasonGroupFilter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Refresh re-renders the view from the current model.
        if ("refresh".equals(itemKey)) {
            getModel().getDataEntity().getDataEntityState().getBizChangedProperties();
            getView().updateView();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getModel().getDataEntity().getDataEntityState().getBizChangedProperties();
    }

    /**
     * 设置创建时间和修改时间标签
     */
    private void setTimeLable() {
        // Both dates are formatted by HRInteDateTimeUtil with the entity key "soecadm_batchapprem"
        // and each field's own key.
        Date createTime = (Date) getModel().getValue("createtime");
        Label createtimelabel = (Label) getView().getControl("createtimelabel");
        createtimelabel.setText(HRInteDateTimeUtil.formatDate("soecadm_batchapprem", "createtime", createTime));
        Date modifyTime = (Date) getModel().getValue("modifytime");
        Label modifylabel = (Label) getView().getControl("modifytimelabel");
        modifylabel.setText(HRInteDateTimeUtil.formatDate("soecadm_batchapprem", "modifytime", modifyTime));
    }

    /**
     * 按当前行的岗位形态设置职级、职等字段F7的过滤器
     *
     * @param beforeF7SelectEvent -事件对象
     * @param currentRowIndex     -当前分录行索引
     * @param fieldKey            -字段
     */
    private void handleJobLevelOrGradeF7(BeforeF7SelectEvent beforeF7SelectEvent, int currentRowIndex, String fieldKey) {
        // Picks the source object the same way as setJobLevelAndGradeDefaultValue, so the picker
        // and the default use the same range.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("apprementry", currentRowIndex);
        String postpattern = entryRowEntity.getString("apostpattern");
        DynamicObject position = null;
        if ("2".equals(postpattern)) {
            // 取职位
            position = entryRowEntity.getDynamicObject("job");
        } else if ("1".equals(postpattern)) {
            // 取岗位
            position = entryRowEntity.getDynamicObject("position");
        } else if ("0".equals(postpattern)) {
            // 取标准岗位
            position = entryRowEntity.getDynamicObject("stposition");
        }
        // 获取可选范围，为空时不过滤
        List<Long> f7Range;
        // Any fieldKey other than "joblevel" gets the grade range.
        if (HRStringUtils.equals(fieldKey, "joblevel")) {
            f7Range = JobSelectDomainService.getJobLevelF7RangeByPosition(postpattern, position);
        } else {
            f7Range = JobSelectDomainService.getJobGradeF7RangeByPosition(postpattern, position);
        }
        // Only null leaves the picker unfiltered. A non-null list, even an empty one, becomes an
        // "id in" filter. This differs from setJobLevelAndGradeDefaultValue, which treats null and
        // empty alike.
        if (null != f7Range) {
            QFilter levelFilter = new QFilter("id", "in", f7Range);
            beforeF7SelectEvent.addCustomQFilter(levelFilter);
        }
    }

    /**
     * 单据状态为B或D时显示重新提交的提示，否则隐藏
     */
    private void setTipsShowOrHide() {
        AdvContainer container = (AdvContainer) this.getView().getControl("advconap");
        String billStatus = (String) getModel().getValue("status");
        // The tip appears only for status "B" or "D", and the container hides tips for every other
        // status, including empty. This runs on each bind and after a failed batch submit.
        if ("B".equals(billStatus) || "D".equals(billStatus)) {
            Tips ctlTips = new Tips();
            ctlTips.setContent(new LocaleString(ResManager.loadKDString("当批量任免登记单状态为部分成功时，仅对失败的数据进行重新提交。", "BatchAppRemPlugin_6", "sihc-soecadm-formplugin", new Object[0])));
            ctlTips.setType("text");
            ctlTips.setIconClassName("kdfont kdfont-tishixinxi");
            ctlTips.setPlace("right");
            ctlTips.setTriggerType("hover");
            container.addTips(ctlTips);
        } else {
            container.hideTips();
        }
    }

}
