/*
 * Copies values entered on a small pop-up dialog into the selected rows of an entry grid on the
 * parent form. The custom parameter "op_key" is the key into two static tables. One table gives
 * the dialog fields to show and copy, and the other gives the parent entry grid that receives
 * them. preOpenForm sizes the dialog before it opens, and beforeBindData hides every field and
 * then shows only the keyed ones. beforeF7Select narrows the two appointment lookups, and the OK
 * click writes the values into the parent rows and closes the dialog.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * @Description: 批量填充插件
 */
public final class BatchFillFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(BatchFillFormPlugin.class);
    private static final String BTN_OK = "btnok";
    /**
     * Maps each op_key to the dialog fields that are shown and copied. It is built once in the
     * static block and wrapped unmodifiable, so later code only reads it.
     */
    private static final Map<String, List<String>> PROP_MAP;
    /**
     * Maps the same op_key to the key of the parent entry grid whose selected rows receive the
     * values. Several keys can share one grid; for example "coll_batchinput" and
     * "subcheck_batchinput" both target "entryentity".
     */
    private static final Map<String, String> ENTRY_MAP;
    /**
     * Both services are fetched once at class load and are used by the default-fill step.
     */
    private static final AppointTypeQueryService APPOINT_TYPE_QUERY_SERVICE;
    private static final ApptReasonGroupQueryService APPT_REASON_GROUP_QUERY_SERVICE;
    static  {
        // Every op_key must be put into both maps, because click reads the field list and the grid
        // key with the same op_key.
        Map<String, List<String>> propMap = new ConcurrentHashMap<>(16);
        Map<String, String> entryMap = new ConcurrentHashMap<>(16);
        List<String> propList = Arrays.asList("rappointtype", "rapptreasongroup");
        // The "batchfill" list also serves batchFill, which treats these two fields specially per
        // row through "isremjob".
        propMap.put("batchfill", propList);
        entryMap.put("batchfill", "motionrentry");

        propList = Arrays.asList("rmotionconclusion", "rmotionopinion");
        propMap.put("mbatchfill", propList);
        entryMap.put("mbatchfill", "mmotionrentry");

        propList = Arrays.asList("recommedsrc", "reference", "recommendreason");
        propMap.put("pjbatchfill", propList);
        entryMap.put("pjbatchfill", "mpsubentry");

        propList = Arrays.asList("motionconclusion", "motionopinion");
        propMap.put("mpjbatchfill", propList);
        entryMap.put("mpjbatchfill", "mmeetpsubentry");

        propList = Arrays.asList("conclusion", "opinion");
        propMap.put("resbatchfill", propList);
        entryMap.put("resbatchfill", "rrecsubentry");

        propList = Arrays.asList("isrecfb", "isinitinvest", "investsit", "notinvestrsn", "pubresult");
        propMap.put("pub_batchinput", propList);
        entryMap.put("pub_batchinput", "per_entity");

        propList = Arrays.asList("effectdate", "dispbatchnumber");
        propMap.put("coll_batchinput", propList);
        entryMap.put("coll_batchinput", "entryentity");

        propList = Collections.singletonList("actuallyeffectdate");
        propMap.put("disp_batchinput", propList);
        entryMap.put("disp_batchinput", "dispbatchapprem");

        propList = Arrays.asList("verdate", "verifier", "conobs", "versitexplan");
        propMap.put("subcheck_batchinput", propList);
        entryMap.put("subcheck_batchinput", "entryentity");

        propList = Arrays.asList("motionconclusion", "motionopinion",
                "recommedsrc", "reference", "recommendreason");
        // "mpbatchfill" combines the conclusion and opinion fields with the recommendation fields,
        // all going into a single grid.
        propMap.put("mpbatchfill", propList);
        entryMap.put("mpbatchfill", "entryentity");

        propList = Arrays.asList("conclusion", "opinion");
        propMap.put("drbatchfill", propList);
        entryMap.put("drbatchfill", "resentryentity");

        PROP_MAP = Collections.unmodifiableMap(propMap);
        ENTRY_MAP = Collections.unmodifiableMap(entryMap);

        APPOINT_TYPE_QUERY_SERVICE = ServiceFactory.getService(AppointTypeQueryService.class);
        APPT_REASON_GROUP_QUERY_SERVICE =
                ServiceFactory.getService(ApptReasonGroupQueryService.class);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // 注册监听
        super.registerListener(eventObject);
        // The OK button is the only control this plugin listens to for clicks, so click only has
        // to handle BTN_OK.
        addClickListeners(BTN_OK);

        BasedataEdit appointType = getView().getControl("rappointtype");
        BasedataEdit reasonGroup = getView().getControl("rapptreasongroup");
        // The two lookup controls exist only on dialog layouts that contain them. The F7 listeners
        // are attached only when both are present, so other op_keys are unaffected.
        if (appointType != null && reasonGroup != null) {
            appointType.addBeforeF7SelectListener(this);
            reasonGroup.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // 打开界面时修改弹窗信息
        super.preOpenForm(args);

        // 获取打开界面参数
        FormShowParameter showParameter = args.getFormShowParameter();
        // 获取界面自定义参数
        String openKey = (String) showParameter.getCustomParam("op_key");

        List<String> fieldList = PROP_MAP.get(openKey);
        String formId = showParameter.getFormId();

        // 修改表单高度
        if (!"soecadm_batchfill_twocol".equals(formId)) {
            StyleCss style = new StyleCss();
            // The height grows with the number of keyed fields. For example, "pub_batchinput" has
            // 5 fields, giving 76 + 5 * 66 = 406px. The two-column form keeps its own height.
            style.setHeight((76 + fieldList.size() * 66) + "px");
            showParameter.getOpenStyle().setInlineStyleCss(style);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each lookup gets the filter its query service returns for "2". This is the same argument
        // the default fill passes when it fetches the records.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("rappointtype".equals(name)) {
            AppointTypeQueryService apptTypeService =
                    ServiceFactory.getService(AppointTypeQueryService.class);
            QFilter appremTypeFilter = apptTypeService.getAppointTypeFilter("2");
            beforeF7SelectEvent.addCustomQFilter(appremTypeFilter);
        } else if ("rapptreasongroup".equals(name)) {
            ApptReasonGroupQueryService reasonGroupService =
                    ServiceFactory.getService(ApptReasonGroupQueryService.class);
            QFilter reasonGroupFilter = reasonGroupService.getApptReasonGroupFilter("2");
            beforeF7SelectEvent.addCustomQFilter(reasonGroupFilter);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // 动态绑定字段
        super.beforeBindData(eventObject);

        // 获取自定义参数
        String openKey = (String) getView().getFormShowParameter().getCustomParam("op_key");

        // 获取动态对象
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // 获取所有字段名
        List<IDataEntityProperty> properties = dataEntity.getDataEntityType().getJsonSerializerProperties();
        // Every serialized property is hidden first, so only the fields in the op_key list end up
        // visible.
        for (IDataEntityProperty property : properties) {
            // 获取字段
            String fieldName = property.getName();
            // 先关闭该字段visible
            getView().setVisible(Boolean.FALSE, fieldName);
        }

        // 获取要显示的字段名List
        List<String> fieldList = PROP_MAP.get(openKey);
        // An unknown or missing op_key leaves every field hidden, logs the key and skips the
        // default fill.
        if (CollectionUtils.isEmpty(fieldList)) {
            LOG.error("BatchFillFormPlugin beforeBindData fieldList is null, openKey:{}", openKey);
            return;
        }

        fieldList.forEach(field -> getView().setVisible(Boolean.TRUE, field));

        // 拟任免 默认填充 任免类型和幅度
        initMotionPreRWithAppTypeAndAppresonGoup();
    }

    @Override
    public void click(EventObject evt) {
        // 点击事件
        super.click(evt);
        // The cast to Button holds because only BTN_OK is registered for clicks.
        Button bt = (Button) evt.getSource();
        String key = bt.getKey();
        if (key.equals(BTN_OK)) {
            IFormView parentView = getView().getParentView();

            // 获取自定义参数
            String openKey = (String) getView().getFormShowParameter().getCustomParam("op_key");

            // 获取要赋值的字段名集合
            List<String> fieldList = PROP_MAP.get(openKey);
            if (CollectionUtils.isEmpty(fieldList)) {
                LOG.error("BatchFillFormPlugin click btn_ok fieldList is null, openKey:{}", openKey);
                return;
            }

            String entryEntityName = ENTRY_MAP.get(openKey);
            EntryGrid entryGrid = parentView.getControl(entryEntityName);
            // These are the row indexes selected in the parent grid. With no selection the loop
            // writes nothing, but the dialog still pushes to the parent and closes.
            int[] selectRows = entryGrid.getSelectRows();
            batchFill(fieldList, selectRows);

            // Sends the parent's pending changes to the client before this dialog closes, so the
            // filled cells appear without a reload.
            getView().sendFormAction(getView().getParentView());
            getView().close();
        }
    }

    /**
     * Walks the selected rows in the outer loop and the fields in the inner loop, writing the same
     * dialog value into each row.
     */
    private void batchFill(List<String> fieldList, int[] selectRows) {
        // 任免信息中要批量填充的字段
        List<String> rMotionProps = PROP_MAP.get("batchfill");

        for (int selectRow : selectRows) {
            for (String field : fieldList) {
                // 当批量填充页面字段值为空时，不填充
                if (null == getModel().getValue(field) || HRStringUtils.isEmpty(getModel().getValue(field).toString())
                        || HRObjectUtils.isEmpty(getModel().getValue(field)) || getModel().getValue(field)
                        instanceof MulBasedataDynamicObjectCollection
                        && ((MulBasedataDynamicObjectCollection)getModel().getValue(field)).size() == 0) {
                    continue;
                }
                // isremjob为0时，不为拟任免信息填充
                if (rMotionProps.contains(field)) {
                    Object isRemJob = getView().getParentView().getModel().getValue("isremjob", selectRow);
                    if (HRStringUtils.equals((String) isRemJob, "0")) {
                        continue;
                    }

                }
                // 都满足条件，进行填充
                getView().getParentView().getModel().setValue(field, getModel().getValue(field), selectRow);
                // Refreshes just that cell in the parent view after the model value is set.
                getView().getParentView().updateView(field, selectRow);
            }
        }
    }

    /**
     * 对批量填充页面的拟任免类型和幅度字段进行默认填充, 仅存在一条数据的时候
     */
    private void initMotionPreRWithAppTypeAndAppresonGoup() {
        BasedataEdit appointTypeCtl = getView().getControl("rappointtype");
        BasedataEdit reasonGroupCtl = getView().getControl("rapptreasongroup");
        if (appointTypeCtl != null && reasonGroupCtl != null) {
            // Both services are called with "2", the same argument the lookup filters use.
            DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("2");
            DynamicObject[] apptReasonGroup =
                    APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("2");
            // A value is pre-selected only when exactly one record comes back. Zero or several
            // records leave the field empty for the user to choose.
            if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                getView().getModel().setValue("rappointtype", appointType[0].get("id"));
            }
            if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                getView().getModel().setValue("rapptreasongroup", apptReasonGroup[0].get("id"));
            }
        }
    }

}
