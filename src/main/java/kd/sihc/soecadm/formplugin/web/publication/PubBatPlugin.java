/*
 * Drives the edit form of a publication batch: it numbers new batches, switches the layout between
 * template-driven and free-text publication, and keeps the start and end date pickers bounded by
 * each other. Toolbar clicks, property changes and form-id checks go through small lookup maps of
 * handlers. Adding people opens a filtered multi-select list, and its close callback feeds the
 * chosen ids back into the model. The page cache carries state between events: an "isChanged"
 * marker, the ids of deleted rows, the template sub-page id, and the confirm flag and operation
 * key of the save round trip that `beforeDoOperation` and `confirmCallBack` share.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.domain.config.AppConfigService;
import kd.sihc.soebs.business.domain.integration.IntegrateDocSysService;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.operate.impl.OperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.publication.IPubBatApplicationService;
import kd.sihc.soecadm.business.application.service.publication.impl.PubBatApplicationService;
import kd.sihc.soecadm.business.domain.publication.IPubTempDomainService;
import kd.sihc.soecadm.business.domain.publication.impl.PubTempDomainService;
import kd.sihc.soecadm.business.queryservice.publication.IPubQueryService;
import kd.sihc.soecadm.business.queryservice.publication.impl.PubQueryService;
import kd.sihc.soecadm.common.enums.publication.PubOperateEnum;
import kd.sihc.soecadm.common.utils.DateUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 公示批次表单插件
 */
public final class PubBatPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Stateless service instances shared by every form instance through static fields; each call
     * gets the current view or ids passed in.
     */
    private static final IOperateExecutionApplicationService operateService = new OperateExecutionApplicationService();
    private static final IPubBatApplicationService pubBatApplicationService = new PubBatApplicationService();
    private static final IPubQueryService pubQueryService = new PubQueryService();

    private static final IPubTempDomainService pubTempDomainService = new PubTempDomainService();
    private static final TempManageQueryService tempManageQueryService = ServiceFactory.getService(
        TempManageQueryService.class);
    private static final int MAX_CONTENT_LEN = 50000;
    private static final Log logger = LogFactory.getLog(PubBatPlugin.class);

    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService =
        kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(HrcsBizDataPermissionService.class);

    /**
     * Toolbar item key to handler; `itemClick` runs the matching entry with the current view, and
     * unknown keys are ignored.
     */
    private final Map<String, Consumer<IFormView>> ITEM_CLICK_MAP = ImmutableMap.of("btn_add",
        this::addPubPerHandle, "btn_del", this::delPubPerHandle);
    /**
     * Keyed by the form id being opened, not by a field: `preOpenForm` loads the batch and lets
     * the handler set the caption, and for the completed form also read-only status.
     */
    private final Map<String, BiConsumer<DynamicObject, BillShowParameter>> LAB_MAP = ImmutableMap.of(
        "soecadm_pubbat_aldyinp", this::aldyInpHandle, "soecadm_pubbat_aldycompl", this::aldyComplHandle);

    /**
     * Field name to handler; `propertyChanged` passes only the first new value of the change set,
     * so the handlers assume a single-row change.
     */
    private final Map<String, Consumer<Object>> PROPERTY_CHANGE_MAP = ImmutableMap.of("pubstartdate",
        this::startDateHandle, "pubenddate", this::endDateHandle, "pubtmpl", this::tmplHandle);

    /**
     * Editing any of these fields puts "isChanged" = "1" in the page cache.
     */
    private static final List<String> PROPERTY_CHANGE_TEMP_LIST = Collections.unmodifiableList(Arrays.asList(
        "pubpername", "pubperno", "aposname", "pubtitle",
        "pubstartdate", "pubenddate", "pubinscorg", "pubmode",
        "pubscope", "recdept", "receiver", "recphone", "recemail",
        "ispubtmpl"));
    /**
     * Clicking any of these items also marks the page as changed; "btn_add" is absent because the
     * marker is set only once people are actually returned in `closedCallBack`.
     */
    private static final List<String> ADD_NEW_ENTRY_LIST = Collections.unmodifiableList(
        Arrays.asList("btn_del", "add_entry", "del_entry"));

    //关闭前不计入业务变更的字段
    private static final String[] UN_CHANGED_PROPS = {"pubper_id", "org", "billno",
        "pubstatus", "pubpername", "pubperno", "aposname"};

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The cast assumes this plugin only serves bill forms.
        BillShowParameter formShowParameter = (BillShowParameter)args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        String formId = formShowParameter.getFormId();
        if (LAB_MAP.containsKey(formId)) {
            // The cast to Long assumes the form is opened with an existing numeric primary key.
            DynamicObject pubBat = pubQueryService.getPubBatById((Long)pkId);
            LAB_MAP.get(formId).accept(pubBat, formShowParameter);
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addItemClickListeners("toolbar_operation");
        this.addItemClickListeners("toolbar_rec");
        BasedataEdit basedataEdit = this.getControl("pubtmpl");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        // Push-to-publish buttons are shown only when a publication system is integrated.
        Boolean isIntegrationPubSys = IntegrateDocSysService.getInstance().isIntegrationPubSys();
        this.getView()
            .setVisible(isIntegrationPubSys, PubOperateEnum.BAR_PUSHPUB.getCode(), PubOperateEnum.BTN_ENTERANDPUSH.getCode());
        DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
        // An empty bill number means a new batch: it gets a number from the code rule service and
        // takes the template setting from app config just once, so later opens keep the stored
        // flag.
        if (StringUtils.isEmpty(dataEntity.getString("billno"))) {
            dataEntity.set("billno", CodeRuleServiceHelper.getNumber("soecadm_pubbat", dataEntity, null));
            dataEntity.set("ispubtmpl", AppConfigService.getInstance().getIsPubTmpl());
        }
        boolean isPubTmpl = dataEntity.getBoolean("ispubtmpl");
        BasedataEdit pubTmpl = this.getControl("pubtmpl");
        // In template mode the template is mandatory, the attachment area and plain save buttons
        // are hidden, and the template sub-form is rendered; "btn_view" appears only in view
        // status.
        if (isPubTmpl) {
            pubTmpl.setMustInput(Boolean.TRUE);
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            this.getView().setVisible(OperationStatus.VIEW.equals(status), "btn_view");
            this.getView()
                .setVisible(Boolean.FALSE, "flex_attachment", PubOperateEnum.BAR_SAVE.getCode(),
                    PubOperateEnum.BTN_SAVE.getCode());
            pubTempDomainService.showTempFormHandle(this.getView(), Boolean.FALSE);
        } else {
            pubTmpl.setMustInput(Boolean.FALSE);
            // Joins the ids of the people already in the entry into a comma list under "pubPerId",
            // e.g. rows 11 and 12 give "11,12"; no rows give an empty string.
            String pubPerIdStr = dataEntity.getDynamicObjectCollection("per_entity")
                .stream()
                .map(perEntry -> String.valueOf(perEntry.getLong("pubperid")))
                .collect(Collectors.joining(","));
            this.getPageCache().put("pubPerId", pubPerIdStr);
            this.getView()
                .setVisible(Boolean.FALSE, "flex_pubtmpl", PubOperateEnum.BTN_PREVIEW.getCode(),
                    PubOperateEnum.BAR_PREVIEW.getCode());
        }
        this.dateHandle(dataEntity);
        IFormView parentView = this.getView().getParentView();
        // When opened from a parent bill, the batch inherits that bill's organization.
        if ((null != parentView) && (parentView instanceof IBillView)) {
            this.valueHandle(parentView);
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Any value of "openfromrec" hides the advanced panel, template area and institution
        // field.
        if (formShowParameter.getCustomParam("openfromrec") != null) {
            this.getView().setVisible(Boolean.FALSE, "advconap1", "flex_pubtmpl", "pubinscorg");
        }
        this.setTimeLable();
    }

    private void valueHandle(IFormView parentView) {
        DynamicObject pubPer = parentView.getModel().getDataEntity(Boolean.TRUE);
        this.getModel().setValue("org", pubPer.get("org"));
    }

    private void dateHandle(DynamicObject dataEntity) {
        // Bounds each date picker by the other's current value so the end can't be picked before
        // the start; a null side leaves the other picker unbounded.
        Date startDate = this.getModel().getDataEntity(Boolean.TRUE).getDate("pubstartdate");
        Date endDate = this.getModel().getDataEntity(Boolean.TRUE).getDate("pubenddate");
        if (Objects.nonNull(startDate)) {
            DateEdit endDateEdit = this.getControl("pubenddate");
            endDateEdit.setMinDate(startDate);
        }
        if (Objects.nonNull(endDate)) {
            DateEdit startDateEdit = this.getControl("pubstartdate");
            startDateEdit.setMaxDate(endDate);
        }

        Date createTime = dataEntity.getDate("createtime");
        Date modifyTime = dataEntity.getDate("modifytime");
        Label createTimeLbl = this.getControl("lbl_createtime");
        // Labels are formatted with the environment's date format for these fields.
        createTimeLbl.setText(HRInteDateTimeUtil.formatDate("soecadm_pubbat", "createtime", createTime));
        Label modifyTimeLbl = this.getControl("lbl_modifytime");
        modifyTimeLbl.setText(HRInteDateTimeUtil.formatDate("soecadm_pubbat", "modifytime", modifyTime));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String keyName = args.getProperty().getName();
        if (PROPERTY_CHANGE_MAP.containsKey(keyName)) {
            // Only index 0 of the change set is used.
            Object newValue = args.getChangeSet()[0].getNewValue();
            PROPERTY_CHANGE_MAP.get(keyName).accept(newValue);
        }
        // Setting the person id marks nothing as dirty, so filling rows programmatically doesn't
        // trigger an unsaved-changes prompt.
        if (HRStringUtils.equals(keyName, "pubperid")) {
            this.getModel().setDataChanged(false);
        }

        if (PROPERTY_CHANGE_TEMP_LIST.contains(keyName)) {
            this.getPageCache().put("isChanged", "1");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (ITEM_CLICK_MAP.containsKey(evt.getItemKey())) {
            ITEM_CLICK_MAP.get(evt.getItemKey()).accept(this.getView());
        }

        if (ADD_NEW_ENTRY_LIST.contains(evt.getItemKey())) {
            this.getPageCache().put("isChanged", "1");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // The check runs only for the two save keys; other operations pass straight through.
        if (PubOperateEnum.BTN_SAVE.getCode().equals(operateKey) || PubOperateEnum.BAR_ENTERSAVE.getCode()
            .equals(operateKey)) {
            String tmplPageId = this.getPageCache().get("tmpl_pageId");
            // Without a template sub-page (non-template mode, or not yet shown) there is nothing
            // to sync or compare.
            if (StringUtils.isEmpty(tmplPageId)) {
                return;
            }
            IFormView tempView = this.getView().getView(tmplPageId);
            // Copies the rich text from the template sub-view into "pubcontent_tag" before saving
            // so the saved content matches what the user sees.
            RichTextEditor editor = (RichTextEditor)tempView.getControl("emailrichtext");
            String textContent = editor.getText();
            this.getModel().setValue("pubcontent_tag", textContent);
            String isConfirmEnter = this.getView().getPageCache().get("is_confirm_enter");
            // The comparison is skipped once the user has confirmed; the flag stays in the cache,
            // so later saves in this page are not asked again.
            if (StringUtils.isEmpty(isConfirmEnter)) {
                // Compares the parameters cached as "pubtmpl" with those rebuilt from the current
                // view; `compareMaps` only checks keys of its first argument, so it is called in
                // both directions to catch keys present on either side only.
                Map<String, Object> customParamMap = JSONObject.parseObject(
                    this.getView().getPageCache().get("pubtmpl"));
                Map<String, Object> viewParamMap = pubTempDomainService.customParamHandle(this.getView(), Boolean.FALSE);
                if (!compareMaps(customParamMap, viewParamMap) || !compareMaps(viewParamMap, customParamMap)) {
                    // Remembers which save was requested so `confirmCallBack` can run the same
                    // one, then cancels the current attempt until the user answers.
                    this.getPageCache().put("submit", operateKey);
                    this.getView()
                        .showConfirm(ResManager.loadKDString(
                            "检测到公示人员/公示信息/公示举报受理信息发生变化，若不点击公示模板的“刷新”按钮，则无法生成最新的公示批次信息，确定提交吗？",
                            "PubBatPlugin_0", "sihc-soecadm-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("btn_refresh"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes on this callback re-runs the save; Cancel leaves the operation cancelled.
        if ("btn_refresh".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // Must be set before `invokeOperation`, otherwise `beforeDoOperation` would detect the
            // difference again and loop back into the same confirm.
            this.getView().getPageCache().put("is_confirm_enter", "true");
            this.getView().invokeOperation(this.getPageCache().get("submit"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Failed operations are left untouched; a plain "save" only hides its success message, and
        // every other successful operation is handed to the shared execution service.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            if ("save".equals(args.getOperateKey())) {
                operationResult.setShowMessage(false);
                return;
            }
            operateService.pubBatOperationExecution(args, this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Return from the person picker opened by `addPubPerHandle`; an empty or null selection
        // changes nothing.
        if ("soecadm_pubperf7".equals(evt.getActionId())) {
            ListSelectedRowCollection returnDataList = (ListSelectedRowCollection)evt.getReturnData();
            if (CollectionUtils.isEmpty(returnDataList)) {
                return;
            }
            List<Long> pubPerIdList = returnDataList.stream()
                .map(selectedRow -> (Long)selectedRow.getPrimaryKeyValue())
                .collect(Collectors.toList());
            pubBatApplicationService.setValueHandle(this.getView(), pubPerIdList);
            this.getPageCache().put("isChanged", "1");
        } else if ("soecadm_pubview".equals(evt.getActionId()) && Objects.nonNull(evt.getReturnData())) {
            this.getModel().setValue("pubcontent_tag", evt.getReturnData());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Marks the entity as changed only by business fields, excluding `UN_CHANGED_PROPS`, so
        // fields set by code (bill number, status, person data) don't alone cause the close
        // prompt.
        event.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("pubtmpl".equals(name)) {
            // Restricts the template picker to templates whose admin org matches the app the form
            // was opened under.
            QFilter qFilterAdminOrg = tempManageQueryService.queryTplByAppAdminOrg(
                this.getView().getFormShowParameter().getCheckRightAppId());
            logger.info("PubBatPlugin.beforeF7Select.qFilterAdminOrg->{}", qFilterAdminOrg);
            // Further limits the list to the fixed usage scene, enabled, status "C", template type
            // "1", combined with the admin-org filter.
            QFilter qFilter = new QFilter("usescene.id", "=", 1010L).and("enable", "=", "1")
                .and("status", "=", "C")
                .and("usescene.tpltype", "=", "1")
                .and(qFilterAdminOrg);
            logger.info("PubBatPlugin.beforeF7Select.qFilter->{}", qFilter);
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            logger.info("PubBatPlugin.beforeF7Select.getQFilters->{}",
                showParameter.getListFilterParameter().getQFilters());
        }
    }

    /**
     * One-directional check that every key of `map1` exists in `map2` with an equal value;
     * "richtext" is ignored, and "accinfo"/"accperinfo" hold lists of row maps compared by
     * `compareLists`. Other values match if equal or if their string forms match, so Long 5 and
     * String "5" count as equal.
     */
    private boolean compareMaps(Map<String, Object> map1, Map<String, Object> map2) {
        for (Map.Entry<String, Object> entry : map1.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if ("richtext".equals(key)) {
                continue;
            }
            if ("accinfo".equals(key) || "accperinfo".equals(key)) {
                // Unchecked casts: these keys are assumed to hold lists of string maps on both
                // sides.
                List<Map<String, String>> value1 = (List<Map<String, String>>)value;
                List<Map<String, String>> value2 = (List<Map<String, String>>)map2.get(key);
                if (!compareLists(value1, value2)) {
                    return false;
                }
            } else if (!map2.containsKey(key)
                || (!map2.get(key).equals(value) && !map2.get(key).toString().equals(value.toString()))) {
                return false;
            }
        }
        return true;
    }

    private boolean compareLists(List<Map<String, String>> list1, List<Map<String, String>> list2) {
        // Two null lists match; a null and a non-null list never do, even if the other is empty.
        if (list1 == null && list2 == null) {
            return true;
        }
        if (list1 == null || list2 == null) {
            return false;
        }
        // Null-valued entries are dropped first, so {a:"1", b:null} and {a:"1"} are treated as the
        // same row.
        List<Map<String, String>> flist1 = filterNullValues(list1);
        List<Map<String, String>> flist2 = filterNullValues(list2);
        if (flist1.size() != flist2.size()) {
            return false;
        }
        // Rows are compared by position, so the same rows in a different order count as a change.
        return IntStream.range(0, flist1.size()).allMatch(i -> mapEquals(flist1.get(i), flist2.get(i)));
    }

    private List<Map<String, String>> filterNullValues(List<Map<String, String>> list) {
        // Each input map becomes a new HashMap holding only non-null values; the input list and
        // maps are not modified, and the result keeps the input order and length.
        List<Map<String, String>> filteredList = Lists.newArrayListWithCapacity(10);
        list.forEach(map -> {
            Map<String, String> filteredMap = map.entrySet()
                .stream()
                .filter(entry -> entry.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> b,
                    () -> Maps.newHashMapWithExpectedSize(16)));
            filteredList.add(filteredMap);
        });
        return filteredList;
    }

    /**
     * Equal only when both key sets match and every value of `map1` equals the value of `map2` at
     * the same key; values are non-null after `filterNullValues`.
     */
    private boolean mapEquals(Map<String, String> map1, Map<String, String> map2) {
        return map1.keySet().equals(map2.keySet()) && map1.entrySet()
            .stream()
            .allMatch(entry -> entry.getValue().equals(map2.get(entry.getKey())));
    }

    private void tmplHandle(Object tmpl) {
        // Any template change re-renders the template sub-form from the current view data.
        pubTempDomainService.showTempFormHandle(this.getView(), Boolean.FALSE);
    }

    private void endDateHandle(Object endDate) {
        DateEdit startDateEdit = this.getControl("pubstartdate");
        // A cleared end date lifts the start picker's upper bound to the system maximum date
        // instead of keeping the old limit.
        if (Objects.nonNull(endDate)) {
            startDateEdit.setMaxDate((Date)endDate);
        } else {
            Date date = HRDateTimeUtils.getSysMaxDate();
            startDateEdit.setMaxDate(date);
        }
    }

    private void startDateHandle(Object startDate) {
        DateEdit endDateEdit = this.getControl("pubenddate");
        if (Objects.nonNull(startDate)) {
            endDateEdit.setMinDate((Date)startDate);
        } else {
            Date date = DateUtils.parseDate("1900-01-01", "yyyy-MM-dd");
            endDateEdit.setMinDate(date);
        }
    }

    private void aldyComplHandle(DynamicObject pubBat, BillShowParameter showParameter) {
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCaption(ResManager.loadKDString("已完成公示-%s", "PubBatPlugin_2", "sihc-soecadm-formplugin",
            pubBat.getString("billno")));
    }

    private void aldyInpHandle(DynamicObject pubBat, BillShowParameter showParameter) {
        showParameter.setCaption(ResManager.loadKDString("已录入公示-%s", "PubBatPlugin_1", "sihc-soecadm-formplugin",
            pubBat.getString("billno")));
    }

    private void delPubPerHandle(IFormView view) {
        EntryGrid entryGrid = view.getControl("per_entity");
        int[] selectRows = entryGrid.getSelectRows();
        // Needs at least one selected row, and refuses to delete every row, so the entry always
        // keeps one person.
        if (0 == selectRows.length) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DelConvoApplicationService_0",
                "sihc-soecadm-business"));
            return;
        }

        DynamicObjectCollection existsPubPerList = view.getModel()
            .getDataEntity(Boolean.TRUE)
            .getDynamicObjectCollection("per_entity");
        if (selectRows.length == existsPubPerList.size()) {
            view.showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "DelConvoApplicationService_1",
                "sihc-soecadm-business"));
            return;
        }
        // Deleted person ids build up in the page cache as a comma list: a cache of "11,12" plus a
        // deleted row with id 13 becomes "11,12,13".
        String pubPerIdStr = this.getPageCache().get("pubperid");
        List<String> delPubPerIdList = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(pubPerIdStr)) {
            Collections.addAll(delPubPerIdList, pubPerIdStr.split(","));
        }
        Arrays.stream(selectRows).forEach(row -> {
            // Ids are read before `deleteEntryRows`, because afterwards the row indexes no longer
            // point at the same people.
            Long pubPerId = (Long)this.getModel().getValue("pubperid", row);
            delPubPerIdList.add(String.valueOf(pubPerId));
        });
        this.getPageCache().put("pubperid", Joiner.on(',').skipNulls().join(delPubPerIdList));
        view.getModel().deleteEntryRows("per_entity", selectRows);
    }

    private void addPubPerHandle(IFormView view) {
        ListShowParameter f7ShowParameter = ShowFormHelper.createShowListForm("soecadm_pubperf7", true, 2);
        ListFilterParameter filterParameter = new ListFilterParameter();
        DynamicObject dataEntity = view.getModel().getDataEntity(Boolean.TRUE);
        // People already in the entry are excluded so the same person can't be added twice.
        List<Object> pubPerIdList = dataEntity.getDynamicObjectCollection("per_entity")
            .stream()
            .map(obj -> obj.get("pubperid"))
            .collect(Collectors.toList());
        // Offers only people with activity status "0" in the batch's own organization.
        QFilter qFilter = new QFilter("activitystatus", "=", "0").and("id", "not in", pubPerIdList)
            .and("org.id", "=", Long.valueOf(dataEntity.getLong("org.id")));

        // 增加授权组织过滤
        QFilter authOrgFilter = hrcsBizDataPermissionService.getUserAdminOrgF7Filter("soecadm_pubper", "authorg",
                "authentry.authorg", this.getView().getFormShowParameter().getCheckRightAppId());
        if (authOrgFilter != null) {
            // Besides the user's authorized admin orgs, people whose admin org is 0 are also
            // allowed.
            authOrgFilter.or(new QFilter("perpositionentity.adminorg", "=", Long.valueOf(0L)));
        }
        qFilter.and(authOrgFilter);
        QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
        qFilter.and(orgFilter);
        filterParameter.getQFilters().add(qFilter);
        // The shown list form is switched to the shared max-select list while the list data still
        // comes from "soecadm_pubperf7".
        f7ShowParameter.setFormId("soebs_listf7maxselectn");
        f7ShowParameter.setListFilterParameter(filterParameter);
        // Action id "soecadm_pubperf7" routes the selection back to `closedCallBack`, which fills
        // the entry and marks the page changed.
        f7ShowParameter.setCloseCallBack(
            new CloseCallBack("kd.sihc.soecadm.formplugin.web.publication.PubBatPlugin", "soecadm_pubperf7"));
        view.showForm(f7ShowParameter);
    }

    private void setTimeLable() {
        //创建时间--根据环境上的格式进行处理
        Date createTime = (Date)this.getModel().getValue("createtime");
        Label createtimelabel = this.getView().getControl("lbl_createtime");
        createtimelabel.setText(HRInteDateTimeUtil.formatDate("soecadm_pubbat", "createtime", createTime));
        //变更时间--根据环境上的格式进行处理
        Date modifyTime = (Date)this.getModel().getValue("modifytime");
        Label modifylabel = this.getView().getControl("lbl_modifytime");
        modifylabel.setText(HRInteDateTimeUtil.formatDate("soecadm_pubbat", "modifytime", modifyTime));
    }
}
