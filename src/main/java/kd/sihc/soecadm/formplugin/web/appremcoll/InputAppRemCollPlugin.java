/*
 * Loads the soecadm_appremcoll records whose ids arrive in the show parameter's "id" custom param
 * and lets the user edit them as a batch in two grids. Every record becomes a row of
 * "entryentity", and records that need a temporary position also get a row in "tentryentity".
 * Edits in the temporary grid cascade from one field to the next. For example, a department change
 * clears the position, a position can back-fill the department, and a position or job change
 * re-defaults grade and level. F7 pickers are narrowed by the user's org authority. After a
 * successful save or finish, the grid values are written onto freshly loaded records and run as a
 * backend operation; then the result goes to the parent view, attachments are uploaded and the
 * dialog closes. Finish is preceded by a date check whose confirm box, tracked through page-cache
 * flags, re-runs the operation.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationServiceImpl;
import kd.sihc.soecadm.business.application.service.appremcoll.supply.AppRemCollDomainService;
import kd.sihc.soecadm.business.application.service.validate.IDateValidateApplicationService;
import kd.sihc.soecadm.business.application.service.validate.impl.DateValidateApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.hdtc.ExtFieldsAssignService;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.hdtc.PropConstants;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;
import kd.sihc.soecadm.common.utils.CommonErrorMsgUtils;
import kd.sihc.soecadm.common.utils.GenerateFormShowParamUtils;
import kd.sihc.soecadm.common.utils.PropUtils;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class keeps no mutable instance state, so state that must survive between events lives in
 * the page cache: IS_WRITE_BACK_2 plus the row index, is_confirm, and appRemCollBillIdList.
 */
public final class InputAppRemCollPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, UploadListener, TipsListener {

    private static final Log log = LogFactory.getLog(InputAppRemCollPlugin.class);

    /**
     * Shared static service, read only by getParamConfig to fetch the "dismissposi" configuration
     * value.
     */
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);

    /**
     * Shared service that both finds the extension property definitions for the logic entity and
     * copies their values from grid rows onto records.
     */
    private static final ExtFieldsAssignService extFieldsAssignService = new ExtFieldsAssignService();

    /**
     * Maps the form's operation key to the backend operation that executeOperate runs: save runs
     * save, and finish runs multi_finish. Any other key looks up null.
     */
    private static final Map<String, String> OPERATE_MAP;

    static {
        Map<String, String> operateMap = new ConcurrentHashMap<>(2);
        operateMap.put("save", "save");
        operateMap.put("finish", "multi_finish");
        // Wrapped as unmodifiable, so the static map cannot be changed after class initialisation.
        OPERATE_MAP = Collections.unmodifiableMap(operateMap);
    }

    /**
     * Hooks the seven basedata fields of the temporary-position grid to beforeF7Select and turns
     * off F7 batch fill on each. It also registers the grid's panel and that panel's toolbar so
     * that beforeShowTips runs before their tips appear.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit aCompany = this.getView().getControl("tcompany");
        aCompany.addBeforeF7SelectListener(this);
        aCompany.setF7BatchFill(false);
        BasedataEdit aOrg = this.getView().getControl("tdepartment");
        aOrg.addBeforeF7SelectListener(this);
        aOrg.setF7BatchFill(false);
        BasedataEdit aPosition = this.getView().getControl("tposition");
        aPosition.addBeforeF7SelectListener(this);
        aPosition.setF7BatchFill(false);

        BasedataEdit aJob = this.getView().getControl("tjob");
        aJob.addBeforeF7SelectListener(this);
        aJob.setF7BatchFill(false);

        BasedataEdit aJobLevel = this.getView().getControl("tjoblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        aJobLevel.setF7BatchFill(false);

        BasedataEdit aJobGrade = this.getView().getControl("tjobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
        aJobGrade.setF7BatchFill(false);

        BasedataEdit appRemPer = this.getView().getControl("tappremper");
        appRemPer.addBeforeF7SelectListener(this);
        appRemPer.setF7BatchFill(false);

        // 单据分录区域 面板
        AdvContainer advconAp = this.getView().getControl("advconap");
        advconAp.addTipsListener(this);
        // 面板上的工具栏
        Toolbar toolBar = this.getView().getControl("advcontoolbarap");
        toolBar.addTipsListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The row index comes from the temporary grid, because every field routed here belongs to
        // tentryentity; the filters below use it to read sibling values in that row.
        String name = beforeF7SelectEvent.getProperty().getName();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("tentryentity");
        if ("tdepartment".equals(name)) {
            // 不带出项目团队
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");

            //行政组织控制范围
            AuthorizedOrgResult authorizedOrgResult = AuthorityExternalService.getAuthorizedAdminOrgs(RequestContext.get().getCurrUserId(), "soecadm", "soecadm_appremreg", "47150e89000000ac");
            // Users with permission on all orgs get an unfiltered picker. Otherwise the list is
            // limited by the authorised admin-org filter, and a structure filter derived from it
            // is passed serialized as the "bizQFilterKey" custom param.
            if (!authorizedOrgResult.isHasAllOrgPerm()) {
                QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
                beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
                ActivityFormCommonService activityFormCommonService = new ActivityFormCommonService();
                QFilter numberFilter = activityFormCommonService.getStructFilter(adminOrgFilter);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setCustomParam("bizQFilterKey", numberFilter.toSerializedString());
            }
        } else if ("tposition".equals(name)) {
            // 岗位按行政组织权限过滤
            QFilter filter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            // The authority filter on the position's adminorg is always added; the department
            // filter below narrows it further only when the row already has a department.
            beforeF7SelectEvent.addCustomQFilter(filter);
            // 已选任免部门时，按部门过滤岗位
            if (getModel().getValue("tdepartment", currentRowIndex) != null) {
                long adminorgId = ((DynamicObject) getModel().getValue("tdepartment", currentRowIndex)).getLong("id");
                ActivityFormCommonService activityFormCommonService = new ActivityFormCommonService();
                activityFormCommonService.positionFilter(adminorgId,beforeF7SelectEvent);
            }
        } else if ("tjob".equals(name)) {
            //设置岗位序列按行政组织任职范围控制
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        }else if ("tjoblevel".equals(name)) {
            //设置岗等级进行过滤
            JobSelectDomainService.handleCollJobLevelF7SelectEvt(this.getView(), currentRowIndex, beforeF7SelectEvent);
        } else if ("tjobgrade".equals(name)) {
            //设置岗级进行过滤
            JobSelectDomainService.handleCollJobGradeF7SelectEvt(this.getView(), currentRowIndex, beforeF7SelectEvent);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject[] appRemCollDOArr = getAppRemCollDOArr();

        // getAppRemCollDOArr returns an empty array rather than null when there are no ids, so in
        // that case the loop adds no rows and only an empty temporary grid is built.
        if (appRemCollDOArr == null) {
            return;
        }

        TableValueSetter appRemTVS = new TableValueSetter();
        // 扩展字段:查询有效的 Prop 数据
        List<DynamicObject> propList = extFieldsAssignService.getPropByEntityIdAndIsv(
                PropConstants.LOGICENTITYID_APPREMCOLL);
        // 查询分录实体的属性数据
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");

        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            // Each addField chain on the shared setter appends one row, so row order follows the
            // order in which the repository returned the records. postype is copied as its id,
            // while the row's "id" keeps the record id that later methods match on.
            appRemTVS.addField("name", appRemCollDO.getString("fullname"))
                    .addField("number", appRemCollDO.getString("fullnumber"))
                    .addField("rpositionname", appRemCollDO.getString("rpositionname"))
                    .addField("apositionname", appRemCollDO.getString("apositionname"))
                    // 任职类型
                    .addField("postype", appRemCollDO.getLong(PropUtils.getIdDot("postype")))
                    .addField("ismainpost", appRemCollDO.get("ismainpost"))
                    .addField("effectdate", appRemCollDO.get("effectdate"))
                    .addField("id", appRemCollDO.get("id"))
                    .addField("type", appRemCollDO.get("type"))
                    .addField("appremper", appRemCollDO.get("appremper"))
                    .addField("dispbatchnumber", appRemCollDO.get("dispbatchnumber"));

            // An extension property is copied only when both the grid row type and the record have
            // a property of that key. Basedata extension fields are copied by id, and all others
            // by raw value.
            if (CollectionUtils.isNotEmpty(propList)) {
                propList.forEach(prop -> {
                    String propStr = prop.getString("propkey");
                    List<String> propNameList = entryEntity.getDynamicObjectType().getProperties()
                            .stream().map(IMetadata::getName).collect(Collectors.toList());

                    if (propNameList.contains(propStr) && appRemCollDO.containsProperty(propStr)) {
                        if ("BasedataField".equals(prop.getString("fieldtype"))) {
                            appRemTVS.addField(propStr, appRemCollDO.getLong(PropUtils.getIdDot(propStr)));
                        } else {
                            appRemTVS.addField(propStr, appRemCollDO.get(propStr));
                        }
                    }
                });
            }
        }

        AbstractFormDataModel model =  (AbstractFormDataModel)this.getModel();
        // All rows are created in a single batch call from the accumulated setter, rather than one
        // row at a time.
        model.batchCreateNewEntryRow("entryentity", appRemTVS);

        // 处理需要临时岗位的数据
        setRemoveTs(appRemCollDOArr);

    }

    /**
     * Rebuilds the temporary-position grid from scratch. It is used both on creation and whenever
     * an effect date changes.
     */
    private void setRemoveTs(DynamicObject[] appRemCollDOArr) {
        // 处理需要临时岗位的数据
        Map<Long, Boolean> needTempPosition = ServiceFactory.getService(AppRemCollApplicationServiceImpl.class).isNeedTempPosition(appRemCollDOArr, false);
        // 临时岗位分录对应的数据
        TableValueSetter tempPosTVS = new TableValueSetter();
        for (DynamicObject appRemCollDO : appRemCollDOArr) {

            // The map is keyed by record id. A missing entry or false means the record gets no
            // temporary row.
            Object isPosT = needTempPosition.get(appRemCollDO.getLong("id"));
            if (null != isPosT && (Boolean) isPosT == true) {
                // tid stores the record id so that executeOperate can match this row back to its
                // record. tappremper is taken from the record's appremper id.
                tempPosTVS.addField("tname", appRemCollDO.getString("fullname"))
                        .addField("tnumber", appRemCollDO.getString("fullnumber"))
                        .addField("tcompany", appRemCollDO.getLong(PropUtils.getIdDot("tcompany")))
                        .addField("tdepartment", appRemCollDO.getLong(PropUtils.getIdDot("tdepartment")))
                        .addField("tpostpattern", appRemCollDO.getString("tpostpattern"))
                        .addField("tposition", appRemCollDO.getLong(PropUtils.getIdDot("tposition")))
                        .addField("tjob", appRemCollDO.getLong(PropUtils.getIdDot("tjob")))
                        .addField("tjobgrade", appRemCollDO.getLong(PropUtils.getIdDot("tjobgrade")))
                        .addField("tjoblevel", appRemCollDO.getLong(PropUtils.getIdDot("tjoblevel")))
                        .addField("tid", appRemCollDO.getLong("id"))
                        .addField("tappremper", appRemCollDO.getLong(PropUtils.getIdDot("appremper")))
                        .addField("tcadrecategory", appRemCollDO.getLong(PropUtils.getIdDot("tcadrecategory")));
            }
        }
        // Existing rows are deleted first, so repeated calls from effectDateHandle replace the
        // rows instead of appending duplicates.
        getModel().deleteEntryData("tentryentity");
        // The t_flex area is shown only when at least one row was built. For example, with three
        // records of which one needs a temporary position, one row is created and the area stays
        // visible.
        getView().setVisible(0 != tempPosTVS.getCount(), new String[]{"t_flex"});

        if (0 != tempPosTVS.getCount()) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.batchCreateNewEntryRow("tentryentity", tempPosTVS);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entities = getModel().getEntryEntity("tentryentity");
        for(int i=0; i<entities.size();i++){
            DynamicObject dynamicObject = entities.get(i);
            String tpostpattern = dynamicObject.getString("tpostpattern");
            setTEntryFieldEnable(i,getPositionKey(tpostpattern));
        }
        setColumnHandle();
    }
    /**
     * 删除文件时同步删除单据上已上传的附件
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        // Server-side removal happens only when the form was opened for exactly one record. The
        // attachment is identified by the "uid" of the first removed file, and with several ids
        // nothing is removed from the records.
        UploadListener.super.afterRemove(evt);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        if (ids.size()==1){
            Long id = (Long) ids.get(0);
            Object[] urls = evt.getUrls();
            if (((LinkedHashMap)urls[0]).containsKey("uid")){
                Object uid = ((LinkedHashMap)urls[0]).get("uid");
                AttachmentServiceHelper.remove("soecadm_appremcoll", id, uid);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // Only the first change-set entry is read, so the cascades below act on a single row per
        // event.
        int currentRowIndex = args.getChangeSet()[0].getRowIndex();
        DynamicObjectCollection tEntryEntity =getModel().getEntryEntity("tentryentity");
        if ("effectdate".equals(name)) {
            effectDateHandle(args);
        } else if ("tdepartment".equals(name)) {
            // 组织变化，清空岗位
            String isWriteBack2 = getView().getPageCache().get("IS_WRITE_BACK_2" + currentRowIndex);
            // This flag is set at the position branch just before it back-fills the department. If
            // the flag is present, this department change came from that back-fill, so the
            // position the user just chose is kept and the flag is consumed.
            if (isWriteBack2 == null) {
                // 组织变化，清空岗位
                getModel().setValue("tposition", null, currentRowIndex);
            } else {
                getView().getPageCache().remove("IS_WRITE_BACK_2" + currentRowIndex);
            }
            // 设置单据分录中的任职公司
            DynamicObject aOrg = tEntryEntity.get(currentRowIndex).getDynamicObject("tdepartment");
            // The company follows the department's belongcompany, and clearing the department also
            // clears the company.
            if (aOrg != null) {
                //岗位模式为岗位序列时，带出参数配置中的岗位序列
                getParamConfig(currentRowIndex);
                // 任免部门变更时,自动带出所属公司作为任派公司的默认值
                getModel().setValue("tcompany", aOrg.getDynamicObject("belongcompany"), currentRowIndex);
            } else {
                getModel().setValue("tcompany", null, currentRowIndex);
            }
        } else if (HRStringUtils.equals(name, "tpostpattern")) {
            // Example: changing the pattern from "1" to "2" gives the key "tjob". The row's old
            // tposition is cleared, tjob is enabled while tposition is disabled, and
            // getParamConfig may then fill tjob from configuration. A value other than "1" or "2"
            // gives an empty key, so nothing is cleared or re-enabled.
            String newValue = (String) args.getChangeSet()[0].getNewValue();
            String oldValue = (String) args.getChangeSet()[0].getOldValue();
            String positionKey = getPositionKey(newValue);
            if (HRStringUtils.isNotEmpty(positionKey)) {
                if (StringUtils.isNotEmpty(oldValue)) { //清空旧的值，再获取参数配置中的值
                    getModel().setValue(getPositionKey(oldValue), null, currentRowIndex);
                }

                this.setTEntryFieldEnable(currentRowIndex, positionKey);
            }
            getParamConfig(currentRowIndex);
        } else if ("tposition".equals(name)) {
            // Grade and level are cleared before the position-dependent logic runs, and they are
            // re-defaulted at the end of this branch.
            getModel().setValue("tjobgrade", null);
            getModel().setValue("tjoblevel", null);
            DynamicObject tPosition = tEntryEntity.get(currentRowIndex)
                    .getDynamicObject("tposition");
            if (tPosition != null) {
                // 非标准岗位时，用岗位所属行政组织回填任免部门
                String isstandardpos = tPosition.getString("isstandardpos");
                // Only a position whose isstandardpos is "0" drives the department. The department
                // is replaced unless it already equals the position's adminorg, which avoids a
                // pointless change event.
                if ("0".equals(isstandardpos)) {
                    boolean isUpdateOrg = true;
                    if (getModel().getValue("tdepartment", currentRowIndex) != null) {
                        long departmentId = ((DynamicObject) getModel().getValue("tdepartment", currentRowIndex)).getLong("id");
                        long aPositionOrgId = tPosition.getDynamicObject("adminorg").getLong("id");
                        if (aPositionOrgId == departmentId) {
                            isUpdateOrg = false;
                        }
                    }
                    if (isUpdateOrg) {
                        // The flag must be written before setValue, because the resulting
                        // department change event reads it to decide whether to clear tposition.
                        getView().getPageCache().put("IS_WRITE_BACK_2" + currentRowIndex, "1");
                        getModel().setValue("tdepartment", tPosition.getDynamicObject("adminorg"), currentRowIndex);
                    }
                }
            }
            // 重新带出岗等级、岗级
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("tjob".equals(name)) {
            // A job change resets grade and level in the same way as a position change, because
            // the allowed ranges depend on it.
            getModel().setValue("tjobgrade", null);
            getModel().setValue("tjoblevel", null);
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("defeffectdate".equals(name)) {
            // 将默认生效日期赋值到每一行
            DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            Date defEffectDate = (Date) getModel().getValue("defeffectdate");
            for (int index = 0; index < entryEntity.size(); index++) {
                getModel().setValue("effectdate", defEffectDate, index);
            }
        }
    }

    /**
     * 岗位模式为岗位序列时，带出参数配置中的岗位序列。
     */
    private void getParamConfig(int currentRowIndex) {

        DynamicObjectCollection tEntryEntity = getModel().getEntryEntity("tentryentity");
        String postPattern = tEntryEntity.get(currentRowIndex).getString("tpostpattern");
        if ("2".equals(postPattern)){
            DynamicObject pJob = (DynamicObject)outParamConfigService.getConfigParamVal("dismissposi");
            if (ObjectUtils.isNotEmpty(pJob) && !"0".equals(pJob.getString("enable"))) {
                getModel().setValue("tjob", pJob, currentRowIndex);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 生效日期进行相关规则校验。
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (HRStringUtils.equals(operate.getOperateKey(), "finish")) {
            DynamicObjectCollection entryEntityList = this.getModel().getEntryEntity("entryentity");
            AppRemCollDomainService appRemCollDomainService = new AppRemCollDomainService();
            List<DateValidateDTO> dateValidateDTOList = appRemCollDomainService.generateEntityDateValidateDto(entryEntityList);
            IDateValidateApplicationService iDateValidateApplicationService = new DateValidateApplicationServiceImpl();
            List<ResponseDTO<?>> responseDTOList = iDateValidateApplicationService.secondFormHandle(dateValidateDTOList);
            // An empty response list means no checks were produced, and finish proceeds.
            if (CollectionUtils.isEmpty(responseDTOList)) {
                return;
            }
            ResponseDTO<?> failDTO = responseDTOList.stream().filter(dto -> !dto.getSuccess()).findFirst().orElse(null);
            if (Objects.nonNull(failDTO)) {
                String isConfirm = this.getPageCache().get("is_confirm");
                // First pass, with no is_confirm flag: the results of the failed checks are cached
                // as record ids and the first failure's message is shown in an OK/Cancel box. The
                // operation is then cancelled until the user answers.
                if (StringUtils.isEmpty(isConfirm)) {
                    List<Long> billIdList = responseDTOList.stream().filter(dto -> !dto.getSuccess()).map(dto -> (Long)dto.getResult()).collect(Collectors.toList());
                    this.getPageCache().put("appRemCollBillIdList", SerializationUtils.toJsonString(billIdList));
                    this.getView().showConfirm(failDTO.getMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("finish", this));
                    args.setCancel(true);
                    return;
                }

                // Second pass after Cancel: the flag is cleared and finish is abandoned, so a
                // later finish starts the check again.
                if ("0".equals(isConfirm)) {
                    this.getPageCache().remove("is_confirm");
                    args.setCancel(true);
                    return;
                }

                // Second pass after OK: the flag is cleared and the operation continues, despite
                // the failed checks, on to afterDoOperation.
                if ("1".equals(isConfirm)) {
                    this.getPageCache().remove("is_confirm");
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (HRStringUtils.equals("finish", messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String appRemCollBillIdList = this.getPageCache().get("appRemCollBillIdList");
                // 记录需标记终止登记的单据ID
                log.info("InputAppRemCollZRPlugin.confirmCallBack.appRemCollBillIdList is -> {}", appRemCollBillIdList);
                // When the list is empty, no records are updated but the confirmation flag is
                // still set.
                if (!HRStringUtils.isEmpty(appRemCollBillIdList)) {
                    List<Long> billIdList = SerializationUtils.fromJsonString(appRemCollBillIdList, List.class);
                    DynamicObject[] appRemColls = AppRemCollRepository.getInstance().queryByAppRemCollId(billIdList);
                    for (DynamicObject appRemColl : appRemColls) {
                        appRemColl.set("isterminatereg", Boolean.TRUE);
                    }
                    AppRemCollRepository.getInstance().save(appRemColls);
                }
                // 标记为确认过了，再次触发 finish 会进入到真实的保存逻辑。
                this.getPageCache().put("is_confirm", "1");
            } else {
                this.getPageCache().put("is_confirm", "0");
            }
            // This always re-invokes finish, because the original invocation was cancelled in
            // beforeDoOperation.
            this.getView().invokeOperation("finish");
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            executeOperate(operate);
        }
    }


    /**
     * 生效日期值变化事件
     *
     * @param args 事件参数
     */
    private void effectDateHandle(PropertyChangedArgs args) {
        // Applies a changed effect date by reloading the records, overwriting their effectdate
        // with the grid values, and rebuilding the temporary grid. Nothing is saved here.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        int currentRowIndex = args.getChangeSet()[0].getRowIndex();
        DynamicObject currentEntry = entryEntity.get(currentRowIndex);

        // 非主岗且任职类型为 1010 时不处理
        if ("0".equals(currentEntry.getString("ismainpost")) && "1010".equals(currentEntry.getString("postype.id"))) {
            return;
        }

        Map<Long, Date> effectdateMap = new HashMap<>(entryEntity.size());
        entryEntity.forEach(item -> effectdateMap.put(item.getLong("id"), item.getDate("effectdate")));
        DynamicObject[] colls = getAppRemCollDOArr();
        for (int index = 0; index < colls.length; index++) {
            // Values are matched by record id. A record with no matching grid row gets null from
            // the map.
            colls[index].set("effectdate", effectdateMap.get(colls[index].getLong("id")));
        }
        // 按最新生效日期重新生成临时岗位分录
        setRemoveTs(colls);
    }

    /**
     * 可选范围唯一时，为岗级和岗等级赋默认值。
     * @param currentRowIndex 当前行
     */
    private void setJobLevelAndGradeDefaultValue(int currentRowIndex ) {
        // Both ranges are computed from the row's current position and job through
        // JobSelectDomainService, before either value is written.
        List<Long> jobGradeF7Range = JobSelectDomainService.getCollJobGradeF7Range(this.getView(), currentRowIndex);
        List<Long> jobLevelF7Range = JobSelectDomainService.getCollJobLevelF7Range(this.getView(), currentRowIndex);
        // Example: a grade range of exactly one id, say 42, sets tjobgrade to 42. An empty range
        // or a range of two or more ids leaves the field cleared for the user to pick.
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size()==1 ) {
            getModel().setValue("tjobgrade", jobGradeF7Range.get(0), currentRowIndex);
        } else {
            getModel().setValue("tjobgrade", null, currentRowIndex);
        }

        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size()==1) {
            getModel().setValue("tjoblevel", jobLevelF7Range.get(0), currentRowIndex);
        } else {
            getModel().setValue("tjoblevel", null, currentRowIndex);
        }
    }

    /**
     * Reloads the records on every call from the ids in the "id" custom param. A null or empty
     * list yields an empty array, never null.
     */
    private DynamicObject[] getAppRemCollDOArr() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        if (CollectionUtils.isEmpty(ids)) {
            return new DynamicObject[0];
        }
        return AppRemCollRepository.getInstance().loadDynamicObjectArray(ids.toArray());
    }

    private void setTEntryFieldEnable(int currentRowIndex, String positionKey) {

        // Enables the field for the row's pattern and disables every other key in positionKeyList.
        // For example, "tjob" disables tposition. An empty key leaves both fields disabled.
        this.getView().setEnable(Boolean.TRUE, currentRowIndex, new String[]{positionKey});

        this.getView().setEnable(Boolean.FALSE, currentRowIndex, positionKeyList.stream().filter(key -> !HRStringUtils.equals(key, positionKey)).toArray(String[]::new));

    }

    /**
     * An instance field, so it is initialised at construction, before any event handler calls
     * setTEntryFieldEnable.
     */
    private final List<String> positionKeyList = Lists.newArrayList( "tposition", "tjob");

    /**
     * Maps a post pattern to the field that holds the position: "1" gives tposition, "2" gives
     * tjob, and any other value, or none, gives an empty string.
     */
    private String getPositionKey(String postPattern) {
        // 岗位模式: 1-岗位: tposition 2-岗位序列: tjob
        String positionKey = "";
        switch (postPattern == null ? "" : postPattern) {
            case  "1":
                positionKey = "tposition";
                break;
            case  "2":
                positionKey = "tjob";
                break;
            default:
                break;
        }
        return positionKey;
    }

    /**
     * 锁定列
     */
    private void setColumnHandle() {
        EntryGrid entryGrid = getView().getControl("entryentity");

        Optional.ofNullable(entryGrid).ifPresent(entry -> {
            entry.setColumnProperty("name", "isFixed", Boolean.TRUE);
            entry.setColumnProperty("number", "isFixed", Boolean.TRUE);
            entry.setColumnProperty("effectdate", "isFixed", Boolean.TRUE);
        });
    }

    /**
     * Writes the grid values onto freshly loaded records, then runs the backend operation that
     * matches the form's operate key.
     */
    private void executeOperate(AbstractOperate operate) {
        DynamicObject[] appRemCollDOArr = getAppRemCollDOArr();
        List<DynamicObject> propList = extFieldsAssignService.getPropByEntityIdAndIsv(
                    PropConstants.LOGICENTITYID_APPREMCOLL);

        // 判断此条是否添加临时岗位信息
        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            // entryEntity
            DynamicObjectCollection appRemEntry = this.getModel().getEntryEntity("entryentity");
            // Effect date, dispatch batch number and extension fields come from the main-grid row
            // whose id equals the record id. Records without a matching row keep their loaded
            // values.
            appRemEntry.stream().filter(row -> row.getLong("id")==appRemCollDO.getLong("id")).findFirst().ifPresent(row-> {
                appRemCollDO.set("effectdate", row.getDate("effectdate"));
                appRemCollDO.set("dispbatchnumber", row.get("dispbatchnumber"));

                if (CollectionUtils.isNotEmpty(propList)) {
                    // 将动态表单格子的值赋给单据头的扩展属性
                    extFieldsAssignService.assignExtFieldWithDynamicObjects(row, appRemCollDO, propList);
                }
            });
            // tentryentity
            DynamicObjectCollection tempPosEntry = this.getModel().getEntryEntity("tentryentity");
            // A temporary row is matched through tid. Records without one have every temporary
            // field reset to 0 or an empty string, so stale temporary-position data is cleared.
            Optional<DynamicObject> tempPosRow = tempPosEntry.stream().filter(row -> row.getLong("tid") == appRemCollDO.getLong("id")).findFirst();
            if (tempPosRow.isPresent()) {
                appRemCollDO.set("tcompany", tempPosRow.get().get("tcompany"));
                appRemCollDO.set("tdepartment", tempPosRow.get().get("tdepartment"));
                appRemCollDO.set("tpostpattern", tempPosRow.get().get("tpostpattern"));
                appRemCollDO.set("tposition", tempPosRow.get().get("tposition"));
                appRemCollDO.set("tjob", tempPosRow.get().get("tjob"));
                appRemCollDO.set("tjobgrade", tempPosRow.get().get("tjobgrade"));
                appRemCollDO.set("tjoblevel", tempPosRow.get().get("tjoblevel"));
                appRemCollDO.set("tcadrecategory", tempPosRow.get().get("tcadrecategory"));
            } else {
                appRemCollDO.set("tcompany", 0L);
                appRemCollDO.set("tdepartment", 0L);
                appRemCollDO.set("tpostpattern", "");
                appRemCollDO.set("tposition", 0L);
                appRemCollDO.set("tjob", 0L);
                appRemCollDO.set("tjobgrade", 0L);
                appRemCollDO.set("tjoblevel", 0L);
                appRemCollDO.set("tcadrecategory", 0L);
            }
        }

        String operateKey = operate.getOperateKey();
        OperateOption option = OperateOption.create();
        DynamicObjectCollection entryEntityList = this.getModel().getEntryEntity("entryentity");
        // Builds a map from record id to the grid's effect date and passes it, serialized as JSON,
        // to the operation as the "date_map" variable.
        Map<Long, Date> map = new HashMap<>(1);
        entryEntityList.forEach(entryEntity -> {
            map.put(entryEntity.getLong("id"), entryEntity.getDate("effectdate"));
        });
        option.setVariableValue("date_map", JSON.toJSONString(map));
        // Finish first runs operate_finish on the records. Only if that succeeds is multi_finish
        // run; operateResultHandle shows the errors when it does not.
        if ("finish".equals(operateKey)) {
            OperationResult operateFinishResult = OperationServiceHelper.executeOperate("operate_finish", "soecadm_appremcoll", appRemCollDOArr, option);
            if (operateResultHandle(operateFinishResult, entryEntityList.size(), operate)) {
                OperationResult operationResult = OperationServiceHelper.executeOperate(OPERATE_MAP.get(operateKey), "soecadm_appremcoll", appRemCollDOArr, option);
                // The parent receives the result, the operation's display name and the backend
                // operation key. Attachments are uploaded and the dialog closed only when the
                // operation succeeds.
                this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName", operate.getOperateName().getLocaleValue(), "operateKey", OPERATE_MAP.get(operateKey)));
                this.getView().showOperationResult(operationResult);
                if (operationResult.isSuccess()) {
                    this.uploadAttachments();
                    this.getView().close();
                }
            }
        } else {
            // Any key other than finish goes straight to its mapped backend operation, with the
            // same reporting and close sequence as finish.
            OperationResult operationResult = OperationServiceHelper.executeOperate(OPERATE_MAP.get(operateKey), "soecadm_appremcoll", appRemCollDOArr, option);
            this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName", operate.getOperateName().getLocaleValue(), "operateKey", OPERATE_MAP.get(operateKey)));
            this.getView().showOperationResult(operationResult);
            if (operationResult.isSuccess()) {
                this.uploadAttachments();
                this.getView().close();
            }
        }
    }

    /**
     * Returns TRUE on success and does nothing else. On failure, it rewrites the bill numbers in
     * the messages, builds a title with a success count of zero and collects every validation
     * error message.
     */
    private Boolean operateResultHandle(OperationResult operationResult, Integer totalCount, AbstractOperate operate) {
        if (!operationResult.isSuccess()) {
            // 处理操作结果中的单据编号信息
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_appremcoll");
            String titleMessage = CommonErrorMsgUtils.getPartSuccessMsg(totalCount, operate.getOperateName().getLocaleValue(), 0);
            List<ValidateResult> validateErrorList = operationResult.getValidateResult().getValidateErrors();
            List<String> errorMsgList = validateErrorList.stream().flatMap(validateError -> validateError.getAllErrorInfo().stream().map(OperateInfo::getMessage)).collect(Collectors.toList());
            // With a single row, only the first error message (or the result's own message when no
            // validation error is listed) is shown as a tip. With more rows, every message is
            // listed in an operation-result form.
            if (1 == totalCount) {
                this.getView().showTipNotification(errorMsgList.isEmpty() ? operationResult.getMessage() : errorMsgList.get(0));
            } else {
                FormShowParameter showParameter = GenerateFormShowParamUtils.generateBosOperationResultFormShowParam(titleMessage, errorMsgList, false);
                this.getView().showForm(showParameter);
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 上传附件
     */
    private void uploadAttachments() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        if (ids.isEmpty() ){
            return;
        }
        for (Object id : ids) {
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            for (Map<String, Object> attachmentDatum : attachmentData) {

                String filePath = AttachmentServiceHelper.saveTempToFileService(attachmentDatum.get("url").toString(), "soecadm",
                        "soecadm_appremcoll", id, attachmentDatum.get("name").toString());
                attachmentDatum.put("url", filePath);
                attachmentDatum.put("uid", "rc-upload-" + System.currentTimeMillis() + "-" + new SecureRandom().nextInt(100));
            }
            AttachmentServiceHelper.upload("soecadm_appremcoll", id, "attachmentpanel", attachmentData);
        }

    }
    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        //判断是否有选中数据
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no selected row, a tip is shown and the tips are cancelled. The op_key parameter is
        // still set below in both cases.
        if (selectRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","CommonMsg_0",
                    "sihc-soecadm-formplugin"));
            beforeShowTipsEvent.setCancel(true);
        }
        Map<String, Object> custom = new HashMap<>(16);
        custom.put("op_key", "coll_batchinput");
        beforeShowTipsEvent.setParamsMap(custom);
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
    }
}
