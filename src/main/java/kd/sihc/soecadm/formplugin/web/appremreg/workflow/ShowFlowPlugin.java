/*
 * Shows the workflow chart of one appointment/removal registration and lets the user change the
 * flow, confirm it, open activity bills from chart nodes, and preview or edit the record table.
 * The registration id arrives as the "appremregid" custom parameter and is stored in the page
 * cache. Every later handler reads it back through getCacheAppremRegId. beforeBindData loads the
 * registration, sets control visibility for the "openSource" parameter and pushes the chart data
 * into the "customcontrolap" custom control. Node clicks come back through customEvent and open
 * the matching activity bill. The flow-edit modal reports back through closedCallBack, which
 * redraws the chart.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.workflow;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.internal.WorkFlowManageSupport;
import kd.sdk.sihc.soecadm.business.internal.WorkFlowStatusEnum;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.application.service.appremrec.IAppRemRecApplicationService;
import kd.sihc.soecadm.business.application.service.appremrec.impl.AppRemRecApplicationService;
import kd.sihc.soecadm.business.domain.appremrec.service.AppRemRecTabService;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.activity.ActivityBillIdentifyingEnum;
import kd.sihc.soecadm.common.enums.appremreg.AppRemStatusEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 展示任免流程
 */
public final class ShowFlowPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(ShowFlowPlugin.class);

    /**
     * Static, so one service instance is shared by every instance of this plugin; it is obtained
     * from the soecadm ServiceFactory, unlike the query service below.
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);
    /**
     * Built directly with new, not through a factory; queried by "appremregid" to find the record
     * bill linked to the registration.
     */
    private static final IAppRemRecApplicationService appRemRecService = new AppRemRecApplicationService();

    /**
     * Taken from the soebs ServiceFactory; used for bill lookups in click, openActivityDetail and
     * isAppRemOfReg.
     */
    private static final AppRemRegQueryService appRemRegQueryService = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(AppRemRegQueryService.class);

    /**
     * Control keys registered as click sources in registerListener and matched in click;
     * FLOW_EDITAP is also hidden or enabled in several places.
     */
    private static final String FLOW_EDITAP = "floweditap";
    private static final String PREVIEW_REC = "preview_rec";
    private static final String EDIT_REC = "edit_rec";

    /**
     * 修改流程页面标识
     */
    private static final String PAGE_FLOWEDIT = "soecadm_flowedit";
    /**
     * 关闭返回标识
     */
    private static final String CLOSE_BACK_ID = "close_back_id";
    /**
     * 当前任免单缓存
     */
    private static final String APPREMREG_ID = "appRemRegId";

    /**
     * Only an openSource of "billList" or "motiontrack" replaces the caption with the view-flow
     * text; every other source keeps the caption set by the caller.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {

        super.preOpenForm(args);

        FormShowParameter formShowParameter = args.getFormShowParameter();
        String openSource = (String) formShowParameter.getCustomParam("openSource");
        if ("billList".equals(openSource) || "motiontrack".equals(openSource)) {
            formShowParameter.setCaption(ResManager.loadKDString("查看任免流程", "ShowFlowPlugin_2", "sihc-soecadm-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All five keys are handled in click; "btncancel" and "btnok" are plain strings rather
        // than constants.
        addClickListeners(FLOW_EDITAP, "btncancel", "btnok", PREVIEW_REC, EDIT_REC);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // Kept as text in the page cache so that later requests on this page (clicks, custom
        // events, close callbacks) can read the id through getCacheAppremRegId.
        Long appRemRegId = (Long) this.getView().getFormShowParameter().getCustomParam("appremregid");
        this.getPageCache().put(APPREMREG_ID, String.valueOf(appRemRegId));
        //任免单信息
        DynamicObject appRemRegInfo = getAppRemRegDynamicObject();
        // When the registration is not found, nothing below runs: controls keep their metadata
        // layout and no chart is drawn.
        if (HRObjectUtils.isEmpty(appRemRegInfo)) {
            return;
        }

        //初始化控件显隐
        initControls(appRemRegInfo);

        //查询流程
        showFlowChart(appRemRegInfo);

        // Runs after initControls, so it only adds hiding for the record buttons on top of what
        // initControls set.
        setAppRemRecBtnVisible(appRemRegInfo);

    }

    /**
     * 设置预览、编辑纪实表按钮显隐
     *
     * @param appRemRegInfo 任免单信息
     */
    private void setAppRemRecBtnVisible(DynamicObject appRemRegInfo) {
        // Only the bill-detail source adjusts the record buttons; for every other source they stay
        // as laid out in metadata.
        String openSource = (String) this.getView().getFormShowParameter().getCustomParam("openSource");
        if (!"billDetail".equals(openSource)) {
            return;
        }
        String appRemType = appRemRegInfo.getString("appremtype");
        // Type "2" hides both record buttons at once, before any record bill or permission is
        // looked up.
        if ("2".equals(appRemType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{PREVIEW_REC, EDIT_REC});
            return;
        }
        Long appRemRegId = (Long) this.getView().getFormShowParameter().getCustomParam("appremregid");
        // Loads just the billstatus field of the record bill linked to this registration.
        DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus", new QFilter("appremregid", "=", appRemRegId));
        // With no record bill the edit button is not hidden on status grounds; only the permission
        // check below can still hide it.
        if (ObjectUtils.isNotEmpty(appRemRecDy)) {
            String billStatus = appRemRecDy.getString("billstatus");
            //单据状态为“暂存”、“待重新提交”或为空时显示编辑按钮
            boolean isModify = "A".equals(billStatus) || "G".equals(billStatus) || "".equals(billStatus);
            if (!isModify) {
                this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_REC});
            }
        }
        // 判断是否有预览权限
        boolean viewPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo(PageUtils.getCheckRightAppId(this.getView().getFormShowParameter(), "soecadm")).getId(), "soecadm_appremrec", "47150e89000000ac");
        if (!viewPerm) {
            this.getView().setVisible(Boolean.FALSE, new String[]{PREVIEW_REC});
        }
        // 判断是否有编辑权限
        boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo(PageUtils.getCheckRightAppId(this.getView().getFormShowParameter(), "soecadm")).getId(), "soecadm_appremrec", "4715a0df000000ac");
        if (!modifyPerm) {
            this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_REC});
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Resolved once per click and used by the flow-edit and submit branches; the preview and
        // edit branches resolve the app id again in the same way.
        String appId = AppMetadataCache.getAppInfo(PageUtils.getCheckRightAppId(this.getView().getFormShowParameter(), "soecadm")).getId();

        if (FLOW_EDITAP.equals(key)) {
            Long billId = getCacheAppremRegId();
            //任免登记修改流程权限
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, "soecadm_appremreg", "3FM8NNOOUQTJ");
            if (!hasPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("无任免登记的“修改流程”权限，请联系管理员。", "ShowFlowPlugin_0", "sihc-soecadm-formplugin"));
                return;
            }
            //获取权限对应的人员任免单id
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_appremreg");
            // Gets the data rule for this entity and permission item; the adjustments below change
            // only the authorized-org part of it, either at the top level or inside a nested
            // filter.
            QFilter dataFilter = AuthorityExternalService.getDataRule("soecadm_appremreg", "3FM8NNOOUQTJ", null, null, null);
            if (dataFilter != null) {
                String property = dataFilter.getProperty();
                // 授权组织条件上追加任免方式条件
                if (HRStringUtils.equals("authorityentry.authorg", property)) {
                    dataFilter.or(new QFilter("appremmethod", "=", "0"));
                    dataFilter.or(new QFilter("appremmethod", "!=", "0"));
                } else {
                    List<QFilter.QFilterNest> nests = dataFilter.getNests(true);
                    if (HRCollUtil.isNotEmpty(nests)) {
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter filter = nest.getFilter();
                            if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                                filter.or(new QFilter("appremmethod", "=", "0"));
                                filter.or(new QFilter("appremmethod", "!=", "0"));
                            }
                        }
                    }
                }
            }
            // Loads only the ids of every registration the filter admits, so the cost of the check
            // grows with the number of visible registrations.
            DynamicObject[] objects = serviceHelper.query("id", new QFilter[]{dataFilter});
            List<Long> appRemRegIds = Arrays.stream(objects).map(object -> object.getLong("id"))
                    .collect(Collectors.toList());
            // With nothing cached, billId is 0, so the check passes only if a registration with id
            // 0 is returned.
            boolean hasRight = appRemRegIds.contains(billId);

            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("无任免登记的“修改流程”权限，请联系管理员。", "ShowFlowPlugin_0", "sihc-soecadm-formplugin"));
                return;
            }
            // 走到这里说明都有权限修改
            flowEdit(billId);
        } else if ("btncancel".equals(key)) {
            // Closes without returning data, so the parent's close callback never receives "btnok"
            // from a cancel.
            this.getView().close();

        } else if ("btnok".equals(key)) {
            //任免登记 提交/重新提交权限点
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, "soecadm_appremreg", "804f6478000000ac");
            if (!hasPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("无任免登记的“提交”权限，请联系管理员。", "ShowFlowPlugin_3", "sihc-soecadm-formplugin"));
                return;
            }
            Long billId = getCacheAppremRegId();
            // Loads the appointment/removal bills of this registration; the flow nodes of all of
            // them are validated together in one call.
            DynamicObject[] appRemInfos = appRemRegQueryService.getAppRemInfos(Collections.singletonList(billId));
            //校验有效
            WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
            List<WFFlowNode> wfFlowNodes = workFlowExternalService.queryWFFlowNodes(Arrays.asList(appRemInfos));
            WorkFlowManageSupport workFlowManageApplicationService = ServiceFactory.getService(WorkFlowManageSupport.class);
            // A false result blocks the confirm; the message shown asks for at least one
            // appointment/removal activity in each flow.
            boolean result = workFlowManageApplicationService.checkIsValueFlowNodeList(wfFlowNodes);
            if (!result) {
                this.getView().showErrorNotification(ResManager.loadKDString("每个拟任职或拟免职流程，请至少选择一个“任免活动”。", "ShowFlowPlugin_7", "sihc-soecadm-formplugin"));
                return;
            }
            // Returns "btnok" before closing so the parent can tell a confirm from a cancel, the
            // same convention closedCallBack relies on for the flow-edit modal.
            this.getView().returnDataToParent("btnok");
            this.getView().close();
        } else if (PREVIEW_REC.equals(key)) {
            // This click check uses a permission item on the registration entity, separate from
            // the record-entity check that decides whether the button is visible.
            boolean preViewPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo(PageUtils.getCheckRightAppId(this.getView().getFormShowParameter(), "soecadm")).getId(), "soecadm_appremreg", "4OB8KXIWOO0B");
            if (!preViewPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“任免登记单”的“预览纪实表”权限，请联系管理员。", "AppRemRecActivityBillPlugin_2", "sihc-soecadm-formplugin"));
                return;
            }
            // The form service receives only this view, so it reads whatever it needs from the
            // view and its parameters.
            APP_REM_REG_FORM_SERVICE.showAppRemRecPreView(this.getView());
        } else if (EDIT_REC.equals(key)) {
            // Repeats the check that setAppRemRecBtnVisible ran when the page loaded, so the
            // permission is tested again at click time.
            boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo(PageUtils.getCheckRightAppId(this.getView().getFormShowParameter(), "soecadm")).getId(), "soecadm_appremrec", "4715a0df000000ac");
            if (!modifyPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("无”干部选拔任用工作纪实表“的“修改”权限，请联系管理员。", "AppRemRecActivityBillPlugin_1", "sihc-soecadm-formplugin"));
                return;
            }
            Long billId = getCacheAppremRegId();
            DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus", new QFilter("appremregid", "=", billId));
            //任免单是否被终止
            if (appRemRegQueryService.isAppRemRegTerminate(billId)) {
                this.getView().showTipNotification(ResManager.loadKDString("任免单已被终止，无法编辑纪实表。", "ShowFlowPlugin_5", "sihc-soecadm-formplugin"));
                return;
            }
            //判断是否允许打开修改页面
            String billStatus = appRemRecDy == null ? null : appRemRecDy.getString("billstatus");
            // Only statuses "A" and "G" pass; for example, status "C", or no record bill yet, shows
            // the tip and no edit page opens.
            if (!"A".equals(billStatus) && !"G".equals(billStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅单据状态为暂存/待重新提交的单据允许修改。", "ShowFlowPlugin_6", "sihc-soecadm-formplugin"));
                return;
            }
            APP_REM_REG_FORM_SERVICE.showAppRemRecEditView(this.getView());
        }
    }

    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        super.customEvent(customEventArgs);
        String key = customEventArgs.getKey();
        String eventName = customEventArgs.getEventName();
        String eventArgString = customEventArgs.getEventArgs();
        // Re-enables the flow-edit control on every custom event, before the event key is even
        // checked.
        getView().setEnable(Boolean.TRUE, new String[]{FLOW_EDITAP});
        // Reacts only to node clicks from the chart control that carry a non-empty payload; other
        // custom events only have the enable step above.
        if (HRStringUtils.equals(key, "customcontrolap")
                && StringUtils.equals(eventName, "form_clickNode")
                && !StringUtils.isEmpty(eventArgString)) {
            String openSource = (String) this.getView().getFormShowParameter().getCustomParam("openSource");
            // Pages opened from motion track show the chart but never open activity bills.
            if (HRStringUtils.equals("motiontrack", openSource)) {
                return;
            }
            openActivityDetail(eventArgString);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the flow-edit modal opened in flowEdit registers CLOSE_BACK_ID; other close
        // callbacks are ignored.
        if (CLOSE_BACK_ID.equals(actionId)) {
            // The chart is redrawn only when the modal returned "btnok"; the registration is
            // reloaded first because the chart is built from current data, and initControls is not
            // rerun, so control visibility stays as set at load.
            if ("btnok".equals(returnData)) {
                //重新获取登记单
                DynamicObject appRemRegInfo = getAppRemRegDynamicObject();
                if (HRObjectUtils.isEmpty(appRemRegInfo)) {
                    return;
                }
                showFlowChart(appRemRegInfo);

            }

        }
    }

    /**
     * 初始化页面控件
     *
     * @param appRemRegInfo 任免单信息
     */
    private void initControls(DynamicObject appRemRegInfo) {
        // Three sources are handled; any other value, including no value, leaves the layout
        // untouched apart from the status check at the end.
        String openSource = (String) this.getView().getFormShowParameter().getCustomParam("openSource");
        //在详情页面打开
        if ("billDetail".equals(openSource)) {
            //设置说明的显隐
            getView().setVisible(false, "tipfloat");
            //设置确定和取消的显隐
            getView().setVisible(false, "operatepanel");
        } else if ("billList".equals(openSource)) {
            // The bill list keeps the cancel button but relabels it through updateControlMetadata
            // with a LocaleString text; only the confirm button is hidden.
            getView().setVisible(false, "tipfloat");
            getView().setVisible(false, "btnok");
            Map<String, Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("我知道了", "ShowFlowPlugin_1", "sihc-soecadm-formplugin")));
            this.getView().updateControlMetadata("btncancel", props);
        } else if (HRStringUtils.equals("motiontrack", openSource)) {//人员异动-流程明细超链接打开页面，页面进行相关性处理
            // Same as the bill-list case, and the flow-edit control is hidden too, so this source
            // offers no way to change the flow.
            getView().setVisible(false, "tipfloat");
            getView().setVisible(false, "btnok");
            Map<String, Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("我知道了", "ShowFlowPlugin_1", "sihc-soecadm-formplugin")));
            this.getView().updateControlMetadata("btncancel", props);
            getView().setVisible(false, FLOW_EDITAP);
        }

        // 任免登记单已完成/已终止，无法修改流程
        boolean canNotModify = StringUtils.equals(AppRemStatusEnum.APPREM_DONE.getKey(), appRemRegInfo.getString("appremstatus"))
                || StringUtils.equals(AppRemStatusEnum.APPREM_STOP.getKey(), appRemRegInfo.getString("appremstatus"));
        // A finished or stopped registration hides flow editing whatever the open source,
        // overriding the source branches above.
        if (canNotModify) {
            getView().setVisible(false, FLOW_EDITAP);

        }
    }

    /**
     * 修改流程
     *
     * @param billId 人员任免单id
     */
    private void flowEdit(Long billId) {
        AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
        AppRemRegService appRemRegService = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(AppRemRegService.class);

        // Fetches the appointment/removal bills of this registration; the query service here comes
        // from the soecadm ServiceFactory.
        DynamicObject[] appRemInfos = service.getAppRemInfos(billId);

        //是否存在任免完成任免职
        boolean appRemIsComTer = appRemRegService.getAppRemIsComTer(billId);
        // Stops before anything is opened when the registration service reports a completed
        // appointment or removal for this bill.
        if (appRemIsComTer) {
            this.getView().showErrorNotification(ResManager.loadKDString("该人员存在任免完成的岗职位，无法修改流程。", "FlowEditPlugin_0", "sihc-soecadm-formplugin"));
            return;
        }

        //排序
        sortAppRemBills(appRemInfos);

        // 任免单对应工作流节点
        if (!ArrayUtils.isEmpty(appRemInfos)) {
            // billIds receives every bill in sorted order, while flowData receives a node list
            // only for bills whose runtime-node query reports success.
            List<Long> billIds = new ArrayList<>(10);
            List<List<Map<String, Object>>> flowData = new ArrayList<>(10);
            WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
            for (DynamicObject dynamicObject : appRemInfos) {
                billIds.add((Long) dynamicObject.getPkValue());
                Map<String, Object> queRunActResult = workFlowExternalService.queryRuntimeActivityNode(dynamicObject);
                if ((Boolean) queRunActResult.get("success")) {
                    List<Map<String, Object>> data = (List<Map<String, Object>>) queRunActResult.get("data");
                    flowData.add(data);
                }
            }

            // 组装参数，单据主键
            if (!CollectionUtils.isEmpty(flowData)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(PAGE_FLOWEDIT);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("billIds", billIds);
                //任免登记单id
                parameter.setCustomParam("appremregid", billId);
                LOG.info("FlowEditPlugin flowData:{}", flowData);
                // The node lists are passed as a Base64 string from SerializationUtils, not as the
                // raw list object.
                parameter.setCustomParam("flowData", SerializationUtils.serializeToBase64(flowData));
                // 关闭动作
                parameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_ID));
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * 获取流程图
     *
     * @param appRemRegInfo 任免单信息
     */
    private void showFlowChart(DynamicObject appRemRegInfo) {

        // The id is taken from the page cache, not from the passed object; 0 is what
        // getCacheAppremRegId returns when nothing is cached.
        Long billId = getCacheAppremRegId();
        if (billId == null || billId == 0) {
            return;
        }

        String openSource = (String) this.getView().getFormShowParameter().getCustomParam("openSource");
        AppRemRegService appRemRegService = ServiceFactory.getService(AppRemRegService.class);
        // The node tree is requested with the open source, so the service can return a different
        // tree for each source.
        WFFlowNode showFlowNode = appRemRegService.getShowWFFlowNodeWithAppRemRegBillId(billId, openSource);

        // empty handle
        if (showFlowNode == null) {
            return;
        }
        // 获取json字符串
        WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
        WorkFlowManageSupport workFlowService = ServiceFactory.getService(WorkFlowManageSupport.class);
        // Must run before turnToPaintableData, since it changes the node tree using the
        // registration, and the JSON is built from that tree.
        workFlowService.resetFlowNodeTerminateReason(showFlowNode, appRemRegInfo);
        String json = workFlowExternalService.turnToPaintableData(showFlowNode);

        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(3);
        customParam.put("cusParam_nodeData", json);
        // The page id is JSON-encoded, so it arrives as a quoted string, while appRemRegId is
        // passed as plain text.
        customParam.put("cusParam_pageId", JSON.toJSONString(this.getView().getPageId()));
        customParam.put("appRemRegId", String.valueOf(billId));
        //附带时间戳，使控件每次都收到新数据
        customParam.put("timestamp", System.currentTimeMillis());
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        customcontrol.setData(customParam);
    }

    /**
     * 打开活动单据界面
     *
     * @param eventArgString 事件参数
     */
    private void openActivityDetail(String eventArgString) {
        // The payload is a JSON map whose "id" is the activity id and whose "nodeInfo" is a list;
        // only the first nodeInfo entry is read.
        Map<String, Object> nodeMap = (Map<String, Object>) SerializationUtils.fromJsonString(eventArgString, Map.class);

        Long billId = getCacheAppremRegId();
        List<Map<String, String>> nodeInfo = (List<Map<String, String>>) nodeMap.get("nodeInfo");

        if (!CollectionUtils.isEmpty(nodeInfo)) {

            String status = nodeInfo.get(0).get("status");
            if (StringUtils.isEmpty(status) || StringUtils.equals(status, WorkFlowStatusEnum.WILL_RUNNING.getStatus())) {
                // 无状态或即将运行的节点不打开活动单据
                return;
            }

            String activityId = (String) nodeMap.get("id");
            String appRemBillId = nodeInfo.get(0).get("billId");
            if (StringUtils.isEmpty(activityId) || StringUtils.isEmpty(appRemBillId)) {
                LOG.error("ShowFlowPlugin form_clickNode fail, nodeInfo is empty");
                return;
            }
            // Refuses a node whose bill id is not among the bills of the cached registration, so a
            // payload naming another registration's bill opens nothing.
            if (!isAppRemOfReg(billId, appRemBillId)) {
                LOG.error("ShowFlowPlugin form_clickNode fail, appRemBillId:{} not in appRemReg:{}", appRemBillId, billId);
                return;
            }

            // 流程节点活动单据对应关联实体
            String pageCode = ActivityBillIdentifyingEnum.getCodeById(Long.valueOf(activityId));
            if (StringUtils.isEmpty(pageCode)) {
                // 查询流程活动单据和业务单据的关联
                pageCode = AppRemRecTabService.getActivityPageNumberOrNameById(Long.valueOf(activityId), "number");
                if (HRStringUtils.isEmpty(pageCode)) {
                    LOG.error("ShowFlowPlugin openActivityDetail pageCode is empty activityId:{}", activityId);
                    return;
                }
            }
            DynamicObject activityBill = null;
            //待派遣节点以外的活动，查询对应活动单据
            if (!HRStringUtils.equals(pageCode, ActivityBillIdentifyingEnum.SOECADM_WAITDISP.getCode())) {
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(pageCode);
                // Looks the bill up by registration id, not by the clicked bill id, so one
                // activity bill per registration is expected.
                QFilter idFilter = new QFilter("appremregid", "=", billId);
                // 查看当前业务流程活动的活动单据数据
                activityBill = hrBaseServiceHelper.loadDynamicObject(new QFilter[]{idFilter});
                if (HRObjectUtils.isEmpty(activityBill)) {
                    LOG.error("ShowFlowPlugin openActivityDetail activityBill is empty activity:{}", pageCode);
                    return;
                }
                if (StringUtils.equals(status, WorkFlowStatusEnum.WAIT.getStatus())
                        && activityBill.containsProperty("perpositionentity")) {
                    // 待处理节点：活动单据明细数与流程中该活动的实例数不一致时，单据尚未生成完毕
                    DynamicObject[] appRemInfos = appRemRegQueryService.getAppRemInfos(billId);
                    if (!ArrayUtils.isEmpty(appRemInfos)) {
                        WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);

                        List<List<Map<String, Object>>> flowData = new ArrayList<>(10);
                        for (DynamicObject dynamicObject : appRemInfos) {
                            Map<String, Object> queRunActResult = workFlowExternalService.queryRuntimeActivityNode(dynamicObject);
                            if ((Boolean) queRunActResult.get("success")) {
                                List<Map<String, Object>> data = (List<Map<String, Object>>) queRunActResult.get("data");
                                flowData.add(data);
                            }
                        }
                        // Example: two runtime nodes of this activity with all three flags "1"
                        // against a bill holding one perpositionentity row gives 2 against 1, so
                        // the tip is shown and nothing opens.
                        long count = flowData.stream().flatMap(Collection::stream).filter(
                                        map -> "1".equals(map.get("isExampleExist"))
                                                && "1".equals(map.get("isProcessNode"))
                                                && "1".equals(map.get("delStatus"))
                                                && activityId.equals(String.valueOf(map.get("activityId"))))
                                .count();
                        if (count != activityBill.getDynamicObjectCollection("perpositionentity").size()) {
                            this.getView().showTipNotification(ResManager.loadKDString("活动单据正在生成中，请稍后再试。", "ShowFlowPlugin_8", "sihc-soecadm-formplugin"));
                            return;
                        }
                    }
                }
            }
            // 待派遣、公示、民主测评节点打开专用界面；其他节点打开对应活动单据
            if (StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_WAITDISP.getId()))
                || StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_PUBPER.getId()))
                || StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_DEMEVALPER.getId()))) {
                // Opened as a new main tab with the person of the clicked bill, the registration
                // id and, when present, the registration's org.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 根据任免单获取人员及组织
                AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
                DynamicObject appRem = service.getAppRemInfo(Long.valueOf(appRemBillId));
                // If the clicked bill cannot be found, no form opens and nothing is logged.
                if (!HRObjectUtils.isEmpty(appRem)) {
                    formShowParameter.setCustomParam("personId", appRem.getLong("appremper.id"));
                    DynamicObject appRemRegInfo = service.getAppRemRegInfo(billId);
                    if (!HRObjectUtils.isEmpty(appRemRegInfo) && !HRObjectUtils.isEmpty(appRemRegInfo.get("org"))) {
                        formShowParameter.setCustomParam("org", appRemRegInfo.getDynamicObject("org").getPkValue());
                    }
                    formShowParameter.setCustomParam("appremregid", billId);
                    if (StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_WAITDISP.getId()))) {
                        formShowParameter.setFormId(ActivityBillIdentifyingEnum.SOECADM_WAITDISP.getCode());
                    } else if (StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_PUBPER.getId()))) {
                        formShowParameter.setFormId("soecadm_publist");
                    } else if (StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_DEMEVALPER.getId()))) {
                        formShowParameter.setFormId("soecadm_demevallist");
                    }
                    //页面缓存
                    formShowParameter.setPageId(this.getView().getPageId() + activityId + billId);
                    this.getView().showForm(formShowParameter);
                }
            } else if (activityBill != null){
                // Opens the loaded activity bill in edit status in a new main tab, using the form
                // code resolved above.
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(pageCode);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setPkId(activityBill.getPkValue());
                //页面缓存
                parameter.setPageId(this.getView().getPageId() + activityId + billId);
                //活动单据无授权组织时直接授予查看权限
                DynamicObjectCollection entryEntity = activityBill.getDynamicObjectCollection("authentry");
                // Only the first authorization row is examined; a missing collection, no rows or
                // an empty org there grants rights directly.
                if (entryEntity == null || entryEntity.size() == 0 || HRObjectUtils.isEmpty(entryEntity.get(0).get("authorg"))) {
                    parameter.setHasRight(true);
                }
                this.getView().showForm(parameter);
            }
        }

    }


    /**
     * 查询任免信息
     *
     * @return 任免信息
     */
    private DynamicObject getAppRemRegDynamicObject() {
        Long billId = getCacheAppremRegId();
        AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
        // Loads only the three fields needed here; initControls reads appremstatus and
        // setAppRemRecBtnVisible reads appremtype.
        return service.getAppRemRegInfo(billId, "appremstatus,terminationexplain,appremtype");

    }

    /**
     * 按任免类型排序，任免类型为 1 的单据排在前面
     */
    private void sortAppRemBills(DynamicObject[] appRemBills) {
        // Equal types compare as 0, a first bill of type "1" as -1, anything else as 1; for
        // example, with types ["2","1"], comparing "2" with "1" gives 1, so the "1" bill moves to
        // the front. Arrays.sort on objects is stable, so bills of the same type keep their order.
        Arrays.sort(appRemBills, (appRemBillOne, appRemBillTwo) -> {
            if (HRStringUtils.equals(appRemBillOne.getString("appremtype"),
                    appRemBillTwo.getString("appremtype"))) {
                return 0;
            }
            if (HRStringUtils.equals(appRemBillOne.getString("appremtype"),
                    "1")) {
                return -1;
            }
            return 1;
        });
    }

    private boolean isAppRemOfReg(Long billId, String appRemBillId) {
        // An empty or missing bill list makes every clicked bill count as foreign.
        DynamicObject[] appRemInfos = appRemRegQueryService.getAppRemInfos(billId);
        if (ArrayUtils.isEmpty(appRemInfos)) {
            return false;
        }
        // Matches by the string form of each primary key, so the id from the JSON must use the
        // same decimal text.
        return Arrays.stream(appRemInfos)
                .anyMatch(appRem -> appRemBillId.equals(String.valueOf(appRem.getPkValue())));
    }

    private Long getCacheAppremRegId() {
        // Reads the text stored by beforeBindData; when it is absent or empty, 0 is returned
        // instead of null.
        String appremRegIdStr = this.getPageCache().get(APPREMREG_ID);
        if (!HRStringUtils.isEmpty(appremRegIdStr)) {
            return Long.parseLong(appremRegIdStr);
        }
        return 0L;
    }
}
