/*
 * A list of evaluation person rows that can be narrowed by parameters from the opener and that
 * opens related pages. The custom parameters appremregid and org, when present, both add query
 * filters and preset the matching filter columns. A click on a demevalno link loads the owning
 * evaluation and picks a target by its evaltaskstatus. A draft opens the evaluation bill, for its
 * last modifier only and in edit or view mode depending on a permission check; any other status
 * opens the progress list for its task. A successful tbl_inpdemeval opens a new evaluation bill
 * seeded with the succeeded row ids.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalPerQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalPerQueryServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

/**
 * 描述: 民主测评行列表插件
 */
public final class DemEvalPerBillList extends HRCoreBaseBillList {

    private static final Integer MAX_SELECTED_LIST = 200;
    /**
     * Static services are shared by every instance of this plugin; they only look up evaluations
     * by id.
     */
    private static final IDemEvalPerQueryService demEvalPerQueryService = new DemEvalPerQueryServiceImpl();
    private static final IDemEvalQueryService demEvalQueryService = new DemEvalQueryServiceImpl();


    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // With appremregid given, rows are limited to that registration and to activitystatus 0
        // through 3, which matches the defaults set in filterContainerInit.
        Object appRemRegId = this.getView().getFormShowParameter().getCustomParam("appremregid");
        if (Objects.nonNull(appRemRegId)) {
            QFilter qFilter = new QFilter("appremregid", "=", appRemRegId)
                    .and("activitystatus", "in", Lists.newArrayList("0", "1", "2", "3"));
            event.getQFilters().add(qFilter);
        }
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        // An org filter is added only for a Long or Integer value; any other type is ignored here,
        // though filterContainerInit still sets it as the default filter value.
        if (Objects.nonNull(org) && (org instanceof Long || org instanceof Integer)) {
            QFilter qFilter = new QFilter("org", "=", org);
            event.getQFilters().add(qFilter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        if (Objects.nonNull(org)) {
            // The filter column key is "org.id", and the value is stored as a string, for example
            // 100 becomes "100".
            FilterColumn filterColumn = args.getFilterColumn("org.id");
            filterColumn.setDefaultValue(String.valueOf(org));
        }
        Object appRemRegId = this.getView().getFormShowParameter().getCustomParam("appremregid");
        if (Objects.nonNull(appRemRegId)) {
            FilterColumn filterColumn = args.getFilterColumn("activitystatus");
            filterColumn.setDefaultValues(new Object[]{"0", "1", "2", "3"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if ("close".equals(evt.getOperationKey())) {
            // The close item closes the parent view, not this list, and sendFormAction pushes that
            // close to the client.
            IFormView parentView = this.getView().getParentView();
            parentView.close();
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Setting cancel stops the default link handling, so only the pages chosen below are
        // opened.
        if ("demevalno".equals(args.getFieldName())) {
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            Long demEvalPerId = (Long) listView.getFocusRowPkId();
            // The focused row's key is an evaluation person id; a person with no evaluation makes
            // the click do nothing.
            DynamicObject demEval = demEvalQueryService.getDemEvalByPerId(demEvalPerId);
            if (Objects.isNull(demEval)) {
                return;
            }
            String status = demEval.getString("evaltaskstatus");
            // billId is the same focused-row key and only serves to make the page ids below
            // distinct per row.
            long billId = (long) listView.getFocusRowPkId();
            if ("1".equals(status)) {
                //暂存时打开测评登记单据
                showDemEvalHandle(demEval, billId);
            } else {
                //非暂存时打开测评进度查看列表
                showEvalTaskHandle(demEval, billId);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only tbl_inpdemeval is handled; the plugin's own message is hidden only when at least
        // one row succeeded.
        if ("tbl_inpdemeval".equals(args.getOperateKey())) {
            if (0 != args.getOperationResult().getSuccessPkIds().size()) {
                args.getOperationResult().setShowMessage(false);
                showDemEvalFormHandle(args);
            } else {
                // When no row succeeded, the framework messages are passed to
                // OperateResultNumberConvertName for entity soecadm_demevalper.
                OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_demevalper");
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Pins the fullnumber column so it stays fixed while the list scrolls sideways.
        args.getListColumns().stream().filter(column -> HRStringUtils.equals(column.getListFieldKey(), "fullnumber"))
                .forEach(column -> column.setFixed(true));
    }

    /**
     * Opens the progress list in a new main tab, passing the evaluation's task id as taskid and
     * using the bill number in the caption.
     */
    private void showEvalTaskHandle(DynamicObject demEval, long billId) {
        //跳转到view
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_evaltracklist");
        // The page id joins this page id, the target form id and the row key, so each row gets its
        // own page id.
        formShowParameter.setPageId(this.getView().getPageId() + "soecadm_evaltracklist" + billId);
        formShowParameter.setCustomParam("taskid", demEval.getLong("evaltask.id"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String caption = ResManager.loadKDString("民主测评-%s", "DemEvalBillList_1", "sihc-soecadm-formplugin",
                demEval.getString("billno"));
        formShowParameter.setCaption(caption);
        this.getView().showForm(formShowParameter);
    }

    private void showDemEvalHandle(DynamicObject demEval, long billId) {
        // A draft evaluation can be opened only by its last modifier; anyone else gets a tip and
        // no page opens.
        if (demEval.getDynamicObject("modifier").getLong("id") != UserServiceHelper.getCurrentUserId()) {
            this.getView().showTipNotification(ResManager.loadKDString("测评任务状态为暂存时，仅修改人是自己的单据允许查看和修改。",
                    "DemEvalPerList_2", "sihc-soecadm-formplugin"));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("soecadm_demeval");
        showParameter.setPkId(demEval.getLong("id"));
        showParameter.setPageId(this.getView().getPageId() + "soecadm_demeval" + billId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String caption = ResManager.loadKDString("民主测评-%s", "DemEvalBillList_1", "sihc-soecadm-formplugin",
                demEval.getString("billno"));
        // The permission is checked for the current user against the app that PageUtils resolves
        // from this page's show parameter, falling back to soecadm, on form soecadm_demeval.
        boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo(PageUtils.getCheckRightAppId(getView().getFormShowParameter(), "soecadm")).getId(), "soecadm_demeval", "4715a0df000000ac");
        // Edit is the default, and it becomes view only when the permission check fails.
        showParameter.setStatus(OperationStatus.EDIT);
        if (!modifyPerm) {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }

    private void showDemEvalFormHandle(AfterDoOperationEventArgs args) {
        //跳转到登记单
        OperationResult operationResult = args.getOperationResult();
        // All succeeded person ids go to the new bill as the list parameter demevalperid, so one
        // bill is started for every row that succeeded.
        List<Object> successPkIdList = operationResult.getSuccessPkIds();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setFormId("soecadm_demeval");
        showParameter.setCustomParam("demevalperid", successPkIdList);
        OpenStyle openStyle = showParameter.getOpenStyle();
        // The show type is set only when an open style object exists.
        Optional.ofNullable(openStyle).ifPresent(style -> style.setShowType(ShowType.MainNewTabPage));
        this.getView().showForm(showParameter);
    }
}
