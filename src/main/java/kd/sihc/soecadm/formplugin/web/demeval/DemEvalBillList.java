/*
 * List plugin for democratic evaluation tasks. It limits the rows, sets filter-panel defaults,
 * routes clicks on the task name, and handles the close button. setFilter shows every task that is
 * not in the draft (DEMEVAL_WAIT) status, plus drafts the current user last modified. An
 * appremregid parameter narrows the list to the one task of the matching evaluated person. The
 * hyperlink handler reloads the clicked task. A draft opens the task form in edit or view mode,
 * depending on the user's permission, and only for its last modifier. Any other task opens the
 * evaluation-tracking list. The isTrackDetails parameter hides the close buttons, and the close
 * item closes the parent view.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalPerQueryServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.demeval.DemEvalConstants;
import kd.sihc.soecadm.common.enums.demeval.DemEvalStatusEnum;

/**
 * 民主评议列表插件
 */
public final class DemEvalBillList extends HRCoreBaseBillList implements DemEvalConstants {


    /**
     * Both query services are fetched once when the class loads and shared by every instance of
     * the list.
     */
    private static final DemEvalQueryServiceImpl DEMEVAL_QUERYSERVICE=ServiceFactory.getService(DemEvalQueryServiceImpl.class);

    private static final DemEvalPerQueryServiceImpl DEMEVAL_PER_QUERY_SERVICE=ServiceFactory.getService(DemEvalPerQueryServiceImpl.class);
    /**
     * 设置过滤数据
     * @param event 过滤参数对象
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // The filter built here is "status != draft OR (status = draft AND modifier = current
        // user)". It relies on and/or attaching the extra condition to the filter they are called
        // on, since their return values are discarded.
        QFilter statusFilter = new QFilter("evaltaskstatus", "!=", DemEvalStatusEnum.DEMEVAL_WAIT.getKey());
        QFilter saveStatus = new QFilter("evaltaskstatus", "=", DemEvalStatusEnum.DEMEVAL_WAIT.getKey());
        QFilter modifierFilter = new QFilter("modifier", "=", RequestContext.get().getCurrUserId());
        saveStatus.and(modifierFilter);
        statusFilter.or(saveStatus);
        event.getCustomQFilters().add(statusFilter);
        //传入的appremregid参数
        Object appRemRegId = getView().getFormShowParameter().getCustomParam("appremregid");
        if (Objects.nonNull(appRemRegId)) {
            // appremregid must arrive as a Long or this cast fails. The lookup finds the
            // evaluated-person record whose demevalid names the task to show.
            DynamicObject demEvalPer = DEMEVAL_PER_QUERY_SERVICE.getDemEvalPerByAppRemRegId((Long) appRemRegId);
          QFilter  qFilter;
            // No matching person record gives an id = 0 filter, which is meant to match no task,
            // so the list comes up empty.
            if (Objects.isNull(demEvalPer)) {
                //如果没有找到,就设置false
            qFilter = new QFilter("id", "=", 0L);
            } else {
                //按测评人员所属的测评任务过滤
                qFilter = new QFilter("id", "=", demEvalPer.getLong("demevalid"));
            }
            // This goes into the regular QFilters rather than the custom ones, and it applies
            // together with the status filter above.
            event.getQFilters().add(qFilter);
        }
    }

    /**
     * 单据列表,单据过滤面，过滤面初始化
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //当前页面所部署的机构,设置参数
        Object org = getView().getFormShowParameter().getCustomParam("org");
        if(Objects.nonNull(org)){
            FilterColumn filterColumn = args.getFilterColumn("org.number");
            // The org parameter becomes the default value of the org.number filter column in its
            // String form.
            filterColumn.setDefaultValue(String.valueOf(org));
        }
        Object appRemRegId = getView().getFormShowParameter().getCustomParam("appremregid");
        if(Objects.nonNull(appRemRegId)){
            FilterColumn filterColumn = args.getFilterColumn("evaltaskstatus");
            // When opened for one evaluated person, the status column's defaults are the fixed
            // codes "1" to "4".
            filterColumn.setDefaultValues(new Object[]{"1","2","3","4"});
        }
    }

    /**
     * 业务列表，点击任务名称字段 跳转到测评任务页面或测评跟踪列表
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling stops the default hyperlink behaviour, so only the navigation below takes
        // place.
        args.setCancel(true);
        // 获得列表视图
        IListView listview = (IListView) this.getView();
        //选中行对应的id
        long billId = (Long) listview.getFocusRowPkId();
        //民主评议单
        DynamicObject bill = DEMEVAL_QUERYSERVICE.getDemEvalById(billId);
        // The task is reloaded by primary key because it may have been deleted after the list was
        // shown.
        if (bill==null){
            this.getView().showErrorNotification(ResManager.loadKDString("“测评任务”已被删除，请刷新页面。","DemEvalBillList_0", "sihc-soecadm-formplugin", new Object[0]));
            return;
        }
        String caption = ResManager.loadKDString("民主测评-%s","DemEvalBillList_1", "sihc-soecadm-formplugin", bill.getString("billno"));
        // 点击任务名称跳转到列表
        // tip 当评议任务单状态为暂存时，仅修改人是自己的单据允许修改
        if (DemEvalStatusEnum.DEMEVAL_WAIT.getKey().equals(bill.getString("evaltaskstatus"))){
            // A draft can be opened only by its last modifier; anyone else gets a tip and nothing
            // opens.
            if (bill.getDynamicObject("modifier").getLong("id")!=UserServiceHelper.getCurrentUserId()){
                this.getView().showTipNotification(ResManager.loadKDString("测评任务状态为暂存时，仅修改人是自己的单据允许查看和修改。","DemEvalPerList_2", "sihc-soecadm-formplugin", new Object[0]));
                return;
            }
            // 打开详细页面
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id is built from this page's id, the form id and the bill id. Clicking the
            // same task twice therefore targets the same page.
            showParameter.setPageId(this.getView().getPageId()+"soecadm_demeval"+billId);
            showParameter.setPkId(billId);
            // 设置单据标识
            showParameter.setFormId("soecadm_demeval");
            // Checks the current user's permission for one fixed permission item on
            // soecadm_demeval, within the app id that PageUtils resolves from the show parameter
            // with soecadm as fallback input.
            boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo(PageUtils.getCheckRightAppId(this.getView().getFormShowParameter(),"soecadm")).getId(), "soecadm_demeval", "4715a0df000000ac");
            //如果没有修改权限只能看
            showParameter.setStatus(OperationStatus.EDIT);
            // The form opens in EDIT by default and drops to VIEW when that permission is missing.
            if (!modifyPerm){
                showParameter.setStatus(OperationStatus.VIEW);
            }
            showParameter.setCaption(caption);
            this.getView().showForm(showParameter);
        }else {
            caption = ResManager.loadKDString("民主测评-%s","DemEvalBillList_1", "sihc-soecadm-formplugin", bill.getString("billno"));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("soecadm_evaltracklist");
            showParameter.setPageId(this.getView().getPageId()+"soecadm_evaltracklist"+billId);
            // A task that is not a draft opens the tracking list instead of the task form,
            // receiving the id of the task's evaltask reference as taskid.
            showParameter.setCustomParam("taskid",bill.getLong("evaltask.id"));
            showParameter.setCaption(caption);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 页面加载
     */
    @Override
    public void afterCreateNewData(EventObject evt) {

        //是否来自撤消跟踪页面的标识
        Boolean isFromTrackPage = (Boolean) getView().getFormShowParameter().getCustomParam("isTrackDetails");
        // The null check is needed because the parameter is absent when the list is not opened
        // from the withdrawal-tracking page.
        if(Objects.nonNull(isFromTrackPage) && isFromTrackPage){
            //隐藏关闭按钮
            this.getView().setVisible(Boolean.FALSE, "tblclose", "tbl_close", "close");
        }
    }

    /**
     * 列表按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getOperationKey();
        if("close".equals(key)){
            // The close item closes the parent view, not this list. sendFormAction then sends the
            // parent's close action to the client.
            IFormView parentView = getView().getParentView();
            parentView.close();
            getView().sendFormAction(parentView);
        }
    }
}
