/*
 * Backs a form that edits one shared set of target-post fields (company, department, post pattern,
 * position, job, grade, level, cadre category), plus name, date, batch number and attachments, for
 * one or more soecadm_appremcoll records whose ids arrive in the "id" custom parameter. On new
 * data it loads those records and copies their values into the model. Field changes cascade: a job
 * or position change resets grade and level, a position can push its admin org into the
 * department, and the department fills the company. The page-cache flag IS_WRITE_BACK_2 lets the
 * position and department handlers tell apart a department change made by code and one made by the
 * user. After a successful form operation, the model values are written back into every loaded
 * record and the same operation key is run on them. The result goes to the parent form, and on
 * success the attachments are uploaded and the form closes.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.hdtc.ExtFieldsAssignService;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.hdtc.PropConstants;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;
import kd.sihc.soecadm.common.utils.PropUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the form plugin, the F7 listener for six basedata fields and the upload listener for the
 * attachment panel.
 */
public final class InputAppRemCollZMPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Static, so one lookup is shared by all instances; only getParamConfig reads it.
     */
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);

    /**
     * Used in both directions: record to model when data is created, and model to record before
     * the operation runs.
     */
    private static final ExtFieldsAssignService extFieldsAssignService = new ExtFieldsAssignService();

    @Override
    public void registerListener(EventObject e) {
        // Each field registered here routes its lookup through beforeF7Select; a field not
        // registered gets no permission or range filter.
        super.registerListener(e);
        BasedataEdit company = (BasedataEdit) this.getView().getControl("tcompany");
        company.addBeforeF7SelectListener(this);
        BasedataEdit position = (BasedataEdit) this.getView().getControl("tposition");
        position.addBeforeF7SelectListener(this);
        BasedataEdit job = (BasedataEdit) this.getView().getControl("tjob");
        job.addBeforeF7SelectListener(this);
        BasedataEdit department = (BasedataEdit) this.getView().getControl("tdepartment");
        department.addBeforeF7SelectListener(this);
        BasedataEdit jobGrade = (BasedataEdit) this.getView().getControl("tjobgrade");
        jobGrade.addBeforeF7SelectListener(this);
        BasedataEdit jobLevel = (BasedataEdit) this.getView().getControl("tjoblevel");
        jobLevel.addBeforeF7SelectListener(this);
        // Registering the upload listener is what makes afterRemove fire when an attachment is
        // deleted in the panel.
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Grade and level depend on the job, so they are cleared and then re-defaulted from the
        // new job's candidate range.
        if ("tjob".equals(name)) {
            getModel().setValue("tjobgrade", null);
            getModel().setValue("tjoblevel", null);
            setJobLevelAndGradeDefaultValue();
        } else if ("tposition".equals(name)) {
            getModel().setValue("tjobgrade", null);
            getModel().setValue("tjoblevel", null);
            // Read from the data entity after the change, so it holds the newly chosen position or
            // null.
            DynamicObject tPosition = this.getModel().getDataEntity().getDynamicObject("tposition");
            if (tPosition != null) {
                String isstandardpos = tPosition.getString("isstandardpos");
                // Only positions whose isstandardpos is "0" push their admin org into the
                // department.
                if ("0"
                    .equals(isstandardpos)) {
                    boolean isUpdateOrg = true;
                    // The write-back is skipped when the selected department already has the
                    // position's admin org id, so an equal department is never rewritten.
                    if (getModel().getValue("tdepartment") != null) {
                        long departmentId = ((DynamicObject)getModel().getValue("tdepartment")).getLong("id");
                        long aPositionOrgId = tPosition.getDynamicObject("adminorg").getLong("id");
                        if (aPositionOrgId == departmentId) {
                            isUpdateOrg = false;
                        }
                    }
                    if (isUpdateOrg) {
                        // The flag must be set before setValue, because that setValue runs the
                        // tdepartment branch, which then keeps the position instead of clearing it
                        // and removes the flag.
                        this.getView().getPageCache().put("IS_WRITE_BACK_2", "1");
                        this.getModel().setValue("tdepartment", tPosition.getDynamicObject("adminorg"));
                    }
                }
            }
            setJobLevelAndGradeDefaultValue();
        } else if ("tdepartment".equals(name)) {
            String isWriteBack2 = this.getView().getPageCache().get("IS_WRITE_BACK_2");
            // No flag means the user changed the department, so the position picked under the old
            // department is cleared.
            if (isWriteBack2 == null) {
                this.getModel().setValue("tposition", null);
            } else {
                this.getView().getPageCache().remove("IS_WRITE_BACK_2");
            }
            DynamicObject aOrg = this.getModel().getDataEntity().getDynamicObject("tdepartment");
            // The company always follows the department's belongcompany, and clearing the
            // department clears the company.
            if (aOrg != null) {
                // With post pattern "2" this can fill tjob from configuration, which in turn
                // re-defaults grade and level through the tjob branch.
                this.getParamConfig(aOrg);
                getModel().setValue("tcompany", aOrg.getDynamicObject("belongcompany"));
            } else {
                getModel().setValue("tcompany", null);
            }
        } else if ("tpostpattern".equals(name)) {
            // 先清空旧的职务信息
            String newValue = (String)e.getChangeSet()[0].getNewValue();
            // Old and new values come from the first change-set row of the pattern field.
            String oldValue = (String)e.getChangeSet()[0].getOldValue();
            String positionKey = getPositionKey(newValue);
            // Pattern "1" maps to tposition and "2" to tjob; when the new pattern maps to a key
            // and an old pattern existed, the old pattern's field is cleared. Example: switching
            // from "1" to "2" clears tposition.
            if (HRStringUtils.isNotEmpty(positionKey) && StringUtils.isNotEmpty(oldValue)) {
                getModel().setValue(getPositionKey(oldValue), null);
            }
            DynamicObject aOrg = this.getModel().getDataEntity().getDynamicObject("tdepartment");
            // Re-evaluated on every pattern change, so switching to "2" can fill tjob from
            // configuration.
            this.getParamConfig(aOrg);
        }
    }

    /**
     * 获取离职岗位参数
     * @param pOrg
     */
    private void getParamConfig(DynamicObject pOrg) {
        // Only pattern "2" acts. It reads the config value under key dismissposi and assigns it to
        // tjob unless that object's enable is "0".
        String pPostPattern = (String)getModel().getValue("tpostpattern");
        if ("2".equals(pPostPattern)) {
            DynamicObject pJob = (DynamicObject)outParamConfigService.getConfigParamVal("dismissposi");
            if (ObjectUtils.isNotEmpty(pJob)) {
                if (!"0".equals(pJob.getString("enable"))) {
                    getModel().setValue("tjob", pJob);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the field key, so each registered basedata field gets its own filter or
        // range rule.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("tdepartment".equals(name)) {
            // Asks which admin orgs the current user is authorised for in this app and form; the
            // permission item id is passed as it stands.
            AuthorizedOrgResult authorizedAdminOrgs =
                AuthorityExternalService.getAuthorizedAdminOrgs(RequestContext.get().getCurrUserId(),
                    "soecadm", "soecadm_appremreg", "47150e89000000ac");

            // Users with all-org permission see the unfiltered list; everyone else is limited by
            // an id filter, and the derived structure filter is passed to the list through the
            // bizQFilterKey custom parameter.
            if (!authorizedAdminOrgs.isHasAllOrgPerm()) {
                QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
                beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
                // 设置管理范围记录引用对象过滤条件
                QFilter numberFilter = new ActivityFormCommonService().getStructFilter(adminOrgFilter);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setCustomParam("bizQFilterKey", numberFilter.toSerializedString());
            }
        } else if ("tposition".equals(name)) {
            // 获取管理权限过滤条件
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            if (getModel().getValue("tdepartment") != null) {
                long adminorgId = ((DynamicObject)getModel().getValue("tdepartment")).getLong("id");
                new ActivityFormCommonService().positionFilter(adminorgId, beforeF7SelectEvent);
            }
        } else if ("tjob".equals(name)) {
            // Job, level and grade lookups delegate their range rules to the domain services.
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("tjoblevel".equals(name)) {
            JobSelectDomainService.handleJobLevelF7SelectEvt(this.getView(), beforeF7SelectEvent);
        } else if ("tjobgrade".equals(name)) {
            JobSelectDomainService.handleJobGradeF7SelectEvt(this.getView(), beforeF7SelectEvent);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Name and position name are display-only here; they are filled from the loaded records.
        getView().setEnable(Boolean.FALSE, "name", "rpositionname");
        DynamicObject[] appRemCollDOArr = getAppRemCollDOArr();
        if (appRemCollDOArr == null) {
            return;
        }
        // 处理flex
        boolean isRemoveExists = Arrays.stream(appRemCollDOArr)
            .anyMatch(appRemCollDO -> AppRemTypeEnum.REMOVE.getNumber().equals(appRemCollDO.getString("type")));
        if (!isRemoveExists) {
            getView().setVisible(Boolean.FALSE, "t_flex");
        }
        // 获取已定制字段
        List<DynamicObject> propList =
                extFieldsAssignService.getPropByEntityIdAndIsv(PropConstants.LOGICENTITYID_APPREMCOLL);
        // Every record writes into the same single model, so with several ids the last record's
        // values remain. Example: ids [a, b] leave b's values on the form.
        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            // 赋默认值
            getModel().setValue("name", appRemCollDO.getString("fullname"));
            getModel().setValue("rpositionname", appRemCollDO.getString("rpositionname"));
            getModel().setValue("effectdate", appRemCollDO.get("effectdate"));
            getModel().setValue("dispbatchnumber", appRemCollDO.get("dispbatchnumber"));
            // 已定制字段赋值
            extFieldsAssignService.assignExtFieldWithDynamicObjects(appRemCollDO, getModel().getDataEntity(true), propList);
            // 职务信息默认赋值
            getModel().setValue("tcompany", appRemCollDO.getLong(PropUtils.getIdDot("tcompany")));
            getModel().setValue("tdepartment", appRemCollDO.getLong(PropUtils.getIdDot("tdepartment")));
            getModel().setValue("tpostpattern", appRemCollDO.getString("tpostpattern"));
            getModel().setValue("tposition", appRemCollDO.getLong(PropUtils.getIdDot("tposition")));
            getModel().setValue("tjob", appRemCollDO.getLong(PropUtils.getIdDot("tjob")));
            getModel().setValue("tjobgrade", appRemCollDO.getLong(PropUtils.getIdDot("tjobgrade")));
            getModel().setValue("tjoblevel", appRemCollDO.getLong(PropUtils.getIdDot("tjoblevel")));
            getModel().setValue("tcadrecategory", appRemCollDO.getLong(PropUtils.getIdDot("tcadrecategory")));
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Binding must wait until after data binding so the panel exists with its current data.
        setAttachmentHandle();
    }

    /**
     * 处理附件
     */
    private void setAttachmentHandle() {
        // 获取附件控件
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        // Starts from what the panel already holds and appends the stored attachments; stored ones
        // are loaded only when exactly one record is being edited.
        List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>)showParameter.getCustomParam("id");
        if (ids.size() == 1) {
            Long id = (Long)ids.get(0);
            List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments("soecadm_appremcoll", id,
                "attachmentpanel", true);
            // On a rebind the panel already holds the stored ones; each is added once.
            attachmentDatas.removeIf(stored -> attachmentDataList.stream().anyMatch(data -> Objects.equals(data.get("uid"), stored.get("uid"))));
            attachmentDataList.addAll(attachmentDatas);
        }
        // Also called after a failed operation to rebind the panel.
        attachmentPanel.bindData(attachmentDataList);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>)showParameter.getCustomParam("id");
        // Deletion from storage happens only for a single record, and only when the first removed
        // entry carries a uid; other entries are left alone.
        if (ids.size() == 1) {
            Long id = (Long)ids.get(0);
            Object[] urls = evt.getUrls();
            if (((LinkedHashMap)urls[0]).containsKey("uid")) {
                Object uid = ((LinkedHashMap)urls[0]).get("uid");
                AttachmentServiceHelper.remove("soecadm_appremcoll", id, uid);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate)afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null or failed result ends here, so records are only saved after the form's own
        // operation succeeds.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        this.executeOperate(operate);
    }

    /**
     * 按参数id加载任免采集对象
     * @return DynamicObject[]
     */
    private DynamicObject[] getAppRemCollDOArr() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        List<Object> ids = (List<Object>)showParameter.getCustomParam("id");
        // No ids gives an empty array, so callers loop zero times instead of loading anything.
        if (CollectionUtils.isEmpty(ids)) {
            return new DynamicObject[0];
        }
        // All ids are loaded in one call, giving fresh copies on every call.
        return AppRemCollRepository.getInstance().loadDynamicObjectArray(ids.toArray());
    }

    /**
     * 职级和职等默认赋值
     */
    private void setJobLevelAndGradeDefaultValue() {
        // A value is chosen automatically only when exactly one candidate exists. Example: range
        // [5] sets 5; [5, 6] or an empty range sets null.
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(getView());
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(getView());
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            getModel().setValue("tjobgrade", jobGradeF7Range.get(0));
        } else {
            getModel().setValue("tjobgrade", null);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            getModel().setValue("tjoblevel", jobLevelF7Range.get(0));
        } else {
            getModel().setValue("tjoblevel", null);
        }
    }

    /**
     * Reverses afterCreateNewData: each freshly loaded record receives the same model values
     * (the shown name and position only when it is the only one), which overwrite its own, and
     * then the operation runs on all of them.
     */
    private void executeOperate(AbstractOperate operate) {
        // 获取已定制字段
        List<DynamicObject> propList =
            extFieldsAssignService.getPropByEntityIdAndIsv(PropConstants.LOGICENTITYID_APPREMCOLL);
        DynamicObject[] appRemCollDOArr = getAppRemCollDOArr();
        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            // 赋默认值
            if (appRemCollDOArr.length == 1) {
                appRemCollDO.set("fullname", getModel().getValue("name"));
                appRemCollDO.set("rpositionname", getModel().getValue("rpositionname"));
            }
            appRemCollDO.set("effectdate", getModel().getValue("effectdate"));
            appRemCollDO.set("dispbatchnumber", getModel().getValue("dispbatchnumber"));
            // 职务信息赋值
            appRemCollDO.set("tcompany", getModel().getValue("tcompany"));
            appRemCollDO.set("tdepartment", getModel().getValue("tdepartment"));
            appRemCollDO.set("tpostpattern", getModel().getValue("tpostpattern"));
            appRemCollDO.set("tposition", getModel().getValue("tposition"));
            appRemCollDO.set("tjob", getModel().getValue("tjob"));
            appRemCollDO.set("tjobgrade", getModel().getValue("tjobgrade"));
            appRemCollDO.set("tjoblevel", getModel().getValue("tjoblevel"));
            appRemCollDO.set("tcadrecategory", getModel().getValue("tcadrecategory"));
            // 已定制字段赋值
            if (CollectionUtils.isNotEmpty(propList)) {
                // Extension fields are copied from the model to the record only when some are
                // defined for the entity.
                extFieldsAssignService.assignExtFieldWithDynamicObjects(getModel().getDataEntity(true), appRemCollDO, propList);
            }
        }

        // Reuses the form operation's key, so the same operation runs on the soecadm_appremcoll
        // records as a batch.
        String operateKey = operate.getOperateKey();
        OperateOption option = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate(operateKey, "soecadm_appremcoll",
            appRemCollDOArr, option);
        // The parent receives the result together with the localized operation name and key, so it
        // can react to either.
        this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName",
            operate.getOperateName().getLocaleValue(), "operateKey", operateKey));
        this.getView().showOperationResult(operationResult);
        // Attachments are uploaded only after the records are saved; on failure the panel is
        // rebound and the form stays open for another try.
        if (operationResult.isSuccess()) {
            uploadAttachments();
            this.getView().close();
        } else {
            setAttachmentHandle();
        }
    }

    /**
     * Any pattern other than "1" or "2", or none, maps to an empty key.
     */
    private String getPositionKey(String postPattern) {
        String positionKey  = "";
        switch (postPattern == null ? "" : postPattern) {
            case "1":
                positionKey = "tposition";
                break;
            case "2":
                positionKey = "tjob";
                break;
            default:
                break;
        }
        return positionKey;
    }

    /**
     * 附件上传
     */
    private void uploadAttachments() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>)showParameter.getCustomParam("id");
        // Attachments go only to the first id, so with several records only ids[0] receives them.
        if (ids.isEmpty()) {
            return;
        }
        Long id = (Long)ids.get(0);
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        // Stored attachments are already on the record; only the others are uploads.
        List<Object> storedUids = AttachmentServiceHelper.getAttachments("soecadm_appremcoll", id, "attachmentpanel").stream()
            .map(stored -> stored.get("uid")).collect(Collectors.toList());
        List<Map<String,Object>> attachmentData = attachmentPanel.getAttachmentData().stream()
            .filter(attachmentDatum -> !storedUids.contains(attachmentDatum.get("uid"))).collect(Collectors.toList());
        for (Map<String, Object> attachmentDatum : attachmentData) {
            // Each entry's temporary url is moved to the file service, and the entry's url is
            // replaced with the stored path before the upload records it.
            String filePath = AttachmentServiceHelper.saveTempToFileService(attachmentDatum.get("url").toString(), "soecadm", "soecadm_appremcoll", id, attachmentDatum.get("name").toString());
            attachmentDatum.put("url", filePath);
        }
        AttachmentServiceHelper.upload("soecadm_appremcoll", id,
            "attachmentpanel", attachmentData);
    }
}
