/*
 * Loads appointment rows passed in as a Base64-serialized collection under the waitdisp custom
 * parameter into the dispbatchapprem entry grid, lets the user edit them, and returns the edited
 * rows to the parent view. afterCreateNewData deserializes the rows and caches each registration's
 * positionchangetype as JSON in the page cache. It then fills the grid through
 * generateMainInfoView, whose per-field getValue sets or removes the ismainpostedit page-cache
 * flag that beforeBindData reads to lock ismainpost. F7 pickers are narrowed by the user's
 * authorised admin orgs, and property changes cascade between adminorg, company, position, job,
 * joblevel and jobgrade in the focused row. A successful customsave hands the whole entry
 * collection back to the caller.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;
import kd.sihc.soebs.business.infrastructure.client.IHRPersissionWrapperService;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.queryservice.AppremQureyService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.constants.DiscDeciConstants;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The interfaces supply shared constants, and the form registers itself as the
 * BeforeF7SelectListener in registerListener, so beforeF7Select receives picker opens on the
 * fields registered there.
 */
public final class DispMainInfoViewEdit extends HRDataBaseEdit
    implements DiscDeciConstants, AppRemRegConstants, BeforeF7SelectListener, ActivityBillCommConstants {

    private static final Log LOG = LogFactory.getLog(DispMainInfoViewEdit.class);
    /**
     * Page-cache key prefix with the row index appended, giving one flag per row; for row 3 the
     * key is isWriteBack23. isPositionRepeat sets it before writing adminorg back, and the
     * adminorg change handler removes it to tell that write-back apart from a user pick.
     */
    public static final String IS_WRITE_BACK_ADMINORG = "isWriteBack2";
    /**
     * Page-cache key whose presence, stored with its own name as value, means ismainpost must be
     * locked; getValue puts or removes it and beforeBindData enables ismainpost only while it is
     * absent.
     */
    private final String ISMAINPOST_EDIT = "ismainpostedit";
    /**
     * One static instance serves every form instance; getValue uses it for the internal full-time
     * ismainpost checks.
     */
    private static final AppRemRegQueryService appRemRegQueryService =
        ServiceFactory.getService(AppRemRegQueryService.class);

    /**
     * Fields that generateMainInfoView either fills explicitly or never copies. Any other property
     * found in both the incoming rows and the grid entry is copied as is, and a name ending in _id
     * is also checked here with that suffix removed.
     */
    private final List<String> dispBatchAppremNames =
        Lists.newArrayList("apositionname", "postype", "ismainpost", "company", "adminorg", "postpattern", "position",
            "job", "joblevel", "jobgrade", "cadrecategory", "appremper", "appremid", "isacrpersonnel", "appremid",
            "appremregid", "waitdisp", "isremjob", "appremmethod", "appointtype", "seq", "id");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each picker below gets this form as its pre-select listener and has F7 batch fill turned
        // off; postype only has batch fill turned off, so beforeF7Select never runs for it.
        BasedataEdit aCompany = this.getView().getControl("company");
        aCompany.addBeforeF7SelectListener(this);
        aCompany.setF7BatchFill(false);

        BasedataEdit aOrg = this.getView().getControl("adminorg");
        aOrg.addBeforeF7SelectListener(this);
        aOrg.setF7BatchFill(false);

        BasedataEdit aPosition = this.getView().getControl("position");
        aPosition.addBeforeF7SelectListener(this);
        aPosition.setF7BatchFill(false);

        BasedataEdit aJob = this.getView().getControl("job");
        aJob.addBeforeF7SelectListener(this);
        aJob.setF7BatchFill(false);

        BasedataEdit aJobLevel = this.getView().getControl("joblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        aJobLevel.setF7BatchFill(false);

        BasedataEdit aJobGrade = this.getView().getControl("jobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
        aJobGrade.setF7BatchFill(false);

        BasedataEdit postype = this.getView().getControl("postype");
        postype.setF7BatchFill(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only a String value triggers the load and writes the positionchangetype cache; otherwise
        // the entry keeps whatever rows it already holds.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("waitdisp");

        if (customParam instanceof String) {
            // 给批量需备案任免信息分录复制值，并打开单据
            DynamicObjectCollection waitdisps =
                (DynamicObjectCollection)SerializationUtils.deSerializeFromBase64((String)customParam);
            // 缓存异动类型，用于后续判断显不显示ismainpost字段 以及 要不要串值
            List<Long> appremregids =
                waitdisps.stream().map(item -> item.getLong("appremregid")).collect(Collectors.toList());

            // A single in-query loads positionchangetype for every referenced registration instead
            // of querying once per row.
            DynamicObject[] appremregs =
                new HRBaseServiceHelper("soecadm_appremreg").queryOriginalArray("id,positionchangetype",
                    new QFilter("id", "in", appremregids).toArray());
            // JSON serialization turns the Long ids into string keys, which is why readers look
            // them up by the string form of appremregid.
            Map<Long, String> positionchangetypeMap =
                Arrays.stream(appremregs).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("positionchangetype")));
            // Must be written before generateMainInfoView, because getValue reads this cache for
            // part-time rows.
            this.getView().getPageCache().put("cache_positionchangetypes", JSON.toJSONString(positionchangetypeMap));
            // 生成分录数据
            generateMainInfoView(waitdisps);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 控制字段显示隐藏
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dispbatchapprem");
        // Per-row enabling is reapplied on every bind. Rows with appremmethod 1 can edit only
        // cadrecategory, rows with 0 can edit postpattern, postype and ismainpost but not
        // cadrecategory, and rows with any other value are left unchanged.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entity = entryEntity.get(i);
            String appremMethod = entity.getString("appremmethod");

            if (StringUtils.equals("1", appremMethod)) {
                getView().setEnable(Boolean.FALSE, i, "postpattern", "postype", "ismainpost");
                getView().setEnable(Boolean.TRUE, i, "cadrecategory");
            }
            if (StringUtils.equals("0", appremMethod)) {
                getView().setEnable(Boolean.FALSE, i, "cadrecategory");
                getView().setEnable(Boolean.TRUE, i, "postpattern", "postype", "ismainpost");

                String ismainpostEdit = this.getPageCache().get("ismainpostedit");// 是否将ismainpost锁死不可编辑
                // An absent flag gives true and enables the cell; a present flag disables it for
                // this row.
                getView().setEnable(Boolean.valueOf(StringUtils.isEmpty(ismainpostEdit)), i, "ismainpost");

                if ("1020".equals(entity.getString("postype.id"))) {
                    getView().setEnable(Boolean.valueOf(true), i, "postype");
                }
            }
        }
        // 是否显示提示
        Object customParam = this.getView().getFormShowParameter().getCustomParam("isoutmsgtmpl");
        // Tips are hidden only for an explicit Boolean false; a missing or non-Boolean parameter
        // keeps them visible.
        if (customParam instanceof Boolean && !(Boolean)customParam) {// （外部模板生成的需备案任免批量处理则不显示提示）
            this.getView().setVisible(false, "maininfotips");
        }
    }

    /**
     * F7 数据权限控制
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Authorised orgs are fetched on every picker open, whatever the field, using the current
        // user and the form's permission app id against soecadm_appremreg.
        AuthorizedOrgResult authorizedOrgResult = IHRPersissionWrapperService.getInstance().getAuthorizedAdminOrgs(
            RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getCheckRightAppId(),
            "soecadm_appremreg", "47150e89000000ac");
        // Row-dependent filters below use the grid's focused row.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("dispbatchapprem");
        if ("adminorg".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter()
                .setCustomParam("struct_project_visible", String.valueOf(Boolean.FALSE));
            // Users holding all-org permission get no extra filter on adminorg.
            if (!authorizedOrgResult.isHasAllOrgPerm()) {
                // 只能选择有权限的行政组织
                QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
                beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);

                // The same admin-org filter is turned into a structure filter and handed to the
                // list in serialized form under the bizQFilterKey custom parameter.
                QFilter numberFilter = new ActivityFormCommonService().getStructFilter(adminOrgFilter);
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.setCustomParam("bizQFilterKey", numberFilter.toSerializedString());
            }

        } else if ("position".equals(name)) {
            // 任职岗位限定
            if (!authorizedOrgResult.isHasAllOrgPerm()) {
                // 只能选择有权限的行政组织下的岗位
                beforeF7SelectEvent.addCustomQFilter(
                    new QFilter("adminorg", "in", authorizedOrgResult.getHasPermOrgs()));
            }
            // Narrowing by the row's adminorg is added on top of the permission filter, and is
            // skipped while the row has no adminorg.
            if (getModel().getValue("adminorg", currentRowIndex) != null) {
                long adminorgId = ((DynamicObject)getModel().getValue("adminorg", currentRowIndex)).getLong("id");
                new ActivityFormCommonService().positionFilter(adminorgId, beforeF7SelectEvent);
            }

        } else if ("job".equals(name)) {
            // 职位按组织设计范围过滤
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("joblevel".equals(name)) {
            // 职务层级
            JobSelectDomainService.handleJobLevelF7SelectEvt(getView(), currentRowIndex, beforeF7SelectEvent);
        } else if ("jobgrade".equals(name)) {
            // 任职资格
            JobSelectDomainService.handleJobGradeF7SelectEvt(getView(), currentRowIndex, beforeF7SelectEvent);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Exceptions from the cascade are logged and swallowed; any values already set before the
        // failure stay in the model.
        try {
            handlePositionPropertyChanged(e);
        } catch (Exception ex) {
            LOG.error("handlePositionPropertyChanged error ", ex);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation returns nothing to the parent.
        if (!operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only customsave returns data, and it returns the full entry, including rows the user did
        // not change.
        if ("customsave".equals(operateKey)) {
            getView().returnDataToParent(getModel().getEntryEntity("dispbatchapprem"));
        }
    }

    private void generateMainInfoView(DynamicObjectCollection waitdisps) {
        // beginInit and endInit bracket the bulk load, and endInit runs before updateView
        // refreshes the grid. The column list is fixed first, and each row's values are then
        // produced in that same order, so column i always receives the i-th mapped value.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();

        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("appremper", new Object[0]);
        tableValueSetter.addField("ismainpost", new Object[0]);
        tableValueSetter.addField("company", new Object[0]);
        tableValueSetter.addField("adminorg", new Object[0]);
        tableValueSetter.addField("position", new Object[0]);
        tableValueSetter.addField("job", new Object[0]);
        tableValueSetter.addField("postpattern", new Object[0]);
        tableValueSetter.addField("waitdisp", new Object[0]);
        tableValueSetter.addField("appremmethod", new Object[0]);
        tableValueSetter.addField("appointtype", new Object[0]);
        tableValueSetter.addField("joblevel", new Object[0]);
        tableValueSetter.addField("jobgrade", new Object[0]);
        tableValueSetter.addField("appremid", new Object[0]);
        tableValueSetter.addField("appremregid", new Object[0]);
        tableValueSetter.addField("isremjob", new Object[0]);// 本字段由代码计算（apositionname非空则为0，否则为1）
        tableValueSetter.addField("postype", new Object[0]); // 任职方式
        tableValueSetter.addField("cadrecategory", new Object[0]); // 干部类别

        // The properties of the incoming rows, not those of the grid, decide which extra fields
        // are copied.
        DataEntityPropertyCollection properties = waitdisps.getDynamicObjectType().getProperties();

        // 分录中存在的其他字段也一并赋值
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("dispbatchapprem");
        List<String> entryPropertyNames = entryEntity.getDynamicObjectType().getProperties().stream().map(IMetadata::getName)
            .collect(Collectors.toList());

        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // Example: a source property adminorg_id is skipped because adminorg is listed, while
            // a property note that the grid also has is added as an extra column.
            if (!dispBatchAppremNames.contains(name) && !dispBatchAppremNames.contains(name.replace("_id", ""))
                && entryPropertyNames.contains(name)) {
                // 剔除已处理的字段
                tableValueSetter.addField(name, new Object[0]);
            }
        }

        List<String> fields = tableValueSetter.getFields();
        for (DynamicObject dy : waitdisps) {
            // getValue runs once per field per row, so appointtype costs one query per row and
            // ismainpost may cost up to two more.
            tableValueSetter.addRow(fields.stream().map(f -> getValue(dy, f)).toArray());
        }
        model.batchCreateNewEntryRow("dispbatchapprem", tableValueSetter);
        model.endInit();
        this.getView().updateView("dispbatchapprem");
    }

    /**
     * Maps one source field to the grid value. Derived fields come first, then reference objects
     * reduced to their id, then the ismainpost rules; everything else is the raw value.
     */
    private Object getValue(DynamicObject dy, String field) {
        if ("isremjob".equals(field)) {
            // Example: apositionname X gives 0, while null or empty gives 1.
            return StringUtils.isNotEmpty(dy.getString("apositionname")) ? "0" : "1";
        } else if ("appointtype".equals(field)) {
            DynamicObject appremObj = new AppremQureyService().getAppointtypeByAppremId((dy.getLong("appremid")));
            // Yields the appointtype id of the matched record, or null when no record is found.
            return HRObjectUtils.isEmpty(appremObj) ? null : appremObj.getDynamicObject("appointtype").getLong("id");
        } else if (dy.get(field) instanceof DynamicObject) {
            return dy.get(field + ".id");
        }
        // Each ismainpost branch either puts the page-wide ismainpostedit flag (lock) or removes
        // it (unlock), so after the loop the flag reflects the last row that reached such a
        // branch.
        if ("ismainpost".equals(field)) {
            // Rows whose appremmethod is not 0 keep their own value and unlock.
            if (!dy.getString("appremmethod").equals("0")) {
                this.getPageCache().remove(ISMAINPOST_EDIT);
                return dy.get(field);
            }
            // 任职方式是否为专任
            if (dy.getLong("postype.id") == AppRemAffairsConstants.POSTYPE_FULLTIME_ID.longValue()) {
                // Person source comes from the row's persource when the row type has that
                // property, otherwise from the appremper object's type; only 0 continues to the
                // internal checks.
                String perSource = dy.containsProperty("persource") ? dy.getString("persource")
                    : dy.getDynamicObject("appremper").getString("type");
                // 任职人员来源是否为内部员工
                if (!perSource.equals("0")) {
                    this.getPageCache().remove(ISMAINPOST_EDIT);
                    return Objects.isNull(dy.get(field)) ? null : dy.get(field);
                }
                // isacrpersonnel equal to 1 forces ismainpost to 1 and locks it.
                if (dy.get("isacrpersonnel").equals("1")) {
                    this.getPageCache().put(ISMAINPOST_EDIT, ISMAINPOST_EDIT);
                    return "1";
                }
                // 此时为内部员工专任
                DynamicObject appremObj =
                    appRemRegQueryService.queryAppointTypeByAppremRegId(dy.getLong("appremregid"));
                // For internal full-time rows, the registration's appremtype decides the outcome.
                String appremtype = appremObj.getString("appremtype");
                // appointtype为内部
                if ("0".equals(appremtype)) {
                    // An existing record for this registration forces 1 and locks; no record
                    // clears ismainpost to null and unlocks.
                    DynamicObject existApprem = appRemRegQueryService.queryAppremByIds(dy.getLong("appremregid"));
                    // 内部员工专任任免是否存在
                    if (null != existApprem) {
                        this.getPageCache().put(ISMAINPOST_EDIT, ISMAINPOST_EDIT);
                        return "1";
                    } else {
                        this.getPageCache().remove(ISMAINPOST_EDIT);
                        return null;
                    }
                }
                // appointtype为外部
                else if ("1".equals(appremtype)) {
                    this.getPageCache().remove(ISMAINPOST_EDIT);
                    return dy.get(field);
                }
            } else if (dy.getLong("postype.id") == AppRemAffairsConstants.POSTYPE_PARTTIME_ID.longValue()) {
                // 任职方式是否为兼职
                this.getPageCache().put(ISMAINPOST_EDIT, ISMAINPOST_EDIT);// 锁定
                // Part-time rows are always locked. ismainpost becomes 1 when the cached
                // positionchangetype is 0, and 0 otherwise, including when the registration is
                // missing from the cache.
                String cachePositionchangetypes =
                    this.getView().getPageCache().get("cache_positionchangetypes");
                JSONObject jsonObject = JSON.parseObject(cachePositionchangetypes);
                String positionchangetype = jsonObject.getString(dy.getString("appremregid"));
                return "0".equals(positionchangetype) ? "1" : "0";
            }
        }
        // Reached for non-ismainpost fields, and for ismainpost when postype is neither full-time
        // nor part-time or when appremtype is neither 0 nor 1. In those cases the flag is left as
        // an earlier row set it.
        return dy.get(field);
    }

    /**
     * 处理 组织/岗位/任职资格/任职资格等级变化事件
     */
    private void handlePositionPropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("dispbatchapprem");
        int[] selectRows = entryGrid.getSelectRows();
        // Nothing cascades while the grid has no selected row.
        if (selectRows.length <= 0) {
            return;
        }

        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("dispbatchapprem");
        // The cascade works on the focused row, which need not be one of the selected rows checked
        // above.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dispbatchapprem");

        if (Stream.of("company", "adminorg", "job", "joblevel", "jobgrade")
            .anyMatch(key -> HRStringUtils.equals(key, name))) {
            // A change to any of these five fields leaves the perpositionchange marker in the page
            // cache; nothing here clears it.
            getPageCache().put("perpositionchange", "change");
        }

        // 根据任职模式设置岗位、职位必录
        if ("postpattern".equals(name)) {
            // postpattern is read without a row index, and must-input is set on the whole position
            // and job columns. Value 1 requires position, 2 requires job, and any other value
            // requires neither.
            Object postPattern = this.getModel().getValue("postpattern");
            if (!HRObjectUtils.isEmpty(postPattern)) {
                FieldEdit positionEdit = this.getView().getControl("position");
                FieldEdit jobEdit = this.getView().getControl("job");
                positionEdit.setMustInput(postPattern.equals("1"));
                jobEdit.setMustInput(postPattern.equals("2"));
            }
        } else if ("adminorg".equals(name)) {
            // 获取任职行政组织信息
            String isWriteBack2 = this.getView().getPageCache().get(IS_WRITE_BACK_ADMINORG + currentRowIndex);
            // A missing flag means the user picked the org, so the stale position is cleared. A
            // present flag means isPositionRepeat wrote the org from the chosen position, so the
            // position stays and the one-shot flag is removed.
            if (isWriteBack2 == null) {
                // 是用户选择行政组织, 需清空任职岗位
                this.getModel().setValue("position", null, currentRowIndex);
            } else {
                getView().getPageCache().remove(IS_WRITE_BACK_ADMINORG + currentRowIndex);
            }

            // 获取选择的行政组织信息
            DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("adminorg");
            if (aOrg != null) {
                // company follows the org's belongcompany; clearing the org clears company and
                // position as well.
                this.getModel().setValue("company", aOrg.getDynamicObject("belongcompany"), currentRowIndex);
            } else {
                // 清空任职信息中的岗位，任职公司信息
                this.getModel().setValue("company", null, currentRowIndex);
                this.getModel().setValue("position", null, currentRowIndex);
            }
        } else if ("position".equals(name)) {
            // 校验岗位选择的等价岗位所在的行政组织与现任岗位的行政组织是否一致
            isPositionRepeat(aEntryEntity, currentRowIndex);
            // 默认带入职务层级及通道晋升等级
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("job".equals(name)) {
            // 默认带入职务层级及通道晋升等级
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("postype".equals(name)) {
            // Only the first change-set entry is used; clearing postype leaves ismainpost as it
            // is.
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                return;
            }
            // 任职方式变化时 处理是否兼职主任职
            String cachePositionchangetypes =
                this.getView().getPageCache().get("cache_positionchangetypes");
            JSONObject jsonObject = JSON.parseObject(cachePositionchangetypes);
            // The model's appremregid is turned into a string so that it matches the JSON keys,
            // e.g. 123 becomes "123".
            String positionchangetype =
                jsonObject.getString(String.valueOf(this.getModel().getValue("appremregid", currentRowIndex)));
            // Example: number 1020_S with cached positionchangetype 0 sets ismainpost to 1 and
            // disables it; any other cached value sets 0. Other postype numbers re-enable
            // ismainpost without changing its value.
            if (newValue.getString("number").equals("1020_S")) {
                this.getModel().setValue("ismainpost", "0".equals(positionchangetype) ? "1" : "0", currentRowIndex);
                this.getView().setEnable(Boolean.FALSE, currentRowIndex, "ismainpost");
            } else {
                this.getView().setEnable(Boolean.TRUE, currentRowIndex, "ismainpost");
            }
        }
    }

    /**
     * Fills a field only when its allowed range has exactly one candidate; an empty, null or
     * multi-entry range clears it, so an earlier grade or level never survives a position or job
     * change. Example: ranges [7] and [3,4] set jobgrade 7 and clear joblevel.
     */
    private void setJobLevelAndGradeDefaultValue(int currentRowIndex) {
        // 默认带入通道等级及职务层级
        // 任职资格等级
        List<Long> jobGradeF7Range = JobSelectDomainService.getDispJobGradeF7Range(getView(), currentRowIndex);
        // 职务层级
        List<Long> jobLevelF7Range = JobSelectDomainService.getDispJobLevelF7Range(getView(), currentRowIndex);
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            this.getModel().setValue("jobgrade", jobGradeF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("jobgrade", null, currentRowIndex);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            this.getModel().setValue("joblevel", jobLevelF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("joblevel", null, currentRowIndex);
        }
    }

    /**
     * 校验岗位选择的等价岗位所在的行政组织与现任岗位的行政组织是否一致 若不一致则更改行政组织
     */
    private void isPositionRepeat(DynamicObjectCollection aEntryEntity, int currentRowIndex) {
        // 岗位选择
        DynamicObject aPosition = aEntryEntity.get(currentRowIndex).getDynamicObject("position");
        // 不为空且是否是标准岗位isstandardpos为假（0）
        if (!HRObjectUtils.isEmpty(aPosition) && "0".equals(aPosition.getString("isstandardpos"))) {
            if (getModel().getValue("adminorg", currentRowIndex) != null) {
                // 行政组织
                long aOrgId = ((DynamicObject)getModel().getValue("adminorg", currentRowIndex)).getLong("id");
                // 岗位所在的行政组织ID
                long aPositionOrgId = aPosition.getDynamicObject("adminorg").getLong("id");
                // 一致则无需回写行政组织
                if (aPositionOrgId == aOrgId) {
                    return;
                }
            }
            // The flag must be stored before setValue, because the resulting adminorg change reads
            // and removes it so that it keeps the position instead of clearing it.
            getView().getPageCache().put(IS_WRITE_BACK_ADMINORG + currentRowIndex, "1");
            // 更改行政组织
            getModel().setValue("adminorg", aPosition.getDynamicObject("adminorg"), currentRowIndex);
        }

    }

}
