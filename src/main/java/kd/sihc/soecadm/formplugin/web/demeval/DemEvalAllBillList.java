/*
 * Hosts two bill lists, one per tab of the tabap container, and opens the list for a tab when that
 * tab is selected. The hooks fire in this order: the select listener is registered, the first tab
 * is activated on load, and each selection calls openForm. openForm keys the page cache by tab key
 * plus current user id. A tab that already has a page is refreshed, and a new tab gets a list
 * embedded in it. The appremregid, org and isTrackDetails custom parameters pass from this form to
 * each embedded list.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;

/**
 * 民主测评单据列表插件(个人列表,单位列表)
 */
public final class DemEvalAllBillList extends AbstractFormPlugin implements TabSelectListener {

    private static final String TAB_AP = "tabap";
    private static final String TAB_DEMEVALPER = "tab_demevalper";
    private static final String TAB_DEMEVAL = "tab_demeval";
    /**
     * Maps each tab key to the bill form id of the list shown in that tab; a tab key not in the
     * map gives a null form id.
     */
    private static final Map<String,String> FORM_MAP ;

    static{
        Map<String,String> formMap = new ConcurrentHashMap<>(2);
        formMap.put(TAB_DEMEVALPER,"soecadm_demevalper");
        formMap.put(TAB_DEMEVAL,"soecadm_demeval");
        FORM_MAP= Collections.unmodifiableMap(formMap);
    }
    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TAB_AP);
        // Without this registration tabSelected is never called, so no list would ever open.
        tab.addTabSelectListener(this);
    }

    /**
     * 页面加载
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        Tab tab = this.getControl(TAB_AP);
        //默认激活第一个tab
        tab.activeTab(TAB_DEMEVALPER);
    }

    /**
     * tab切换选择事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        //获取切换的tab的key
        String subTabKey = tabSelectEvent.getTabKey();
        openForm(subTabKey);
    }

    /**
     * 打开form分录列表
     */
    private void openForm(String subTabKey) {
        // The cached value is the page id of the list already embedded in this tab for this user;
        // it is empty the first time the tab is opened.
        String pageId = this.getPageCache().get(subTabKey + RequestContext.get().getCurrUserId());
        if(StringUtils.isNotEmpty(pageId)){
            // 已打开过则刷新
            Optional.ofNullable(this.getView().getView(pageId)).ifPresent(view->{
                // The refresh operation reloads the existing list instead of opening a second
                // copy. sendFormAction pushes the child view's pending actions to the client
                // through this view.
                view.invokeOperation("refresh");
                this.getView().sendFormAction(view);
            });
            return;
        }
        //传入的appremregid参数
        Object appRemRegId = getView().getFormShowParameter().getCustomParam("appremregid");
        //当前页面所部署的机构(从表单插件传递过来,过滤机构下的数据)
        Object orgId = getView().getFormShowParameter().getCustomParam("org");
        //打开form撤消跟踪过来,要隐藏按钮操作(关闭)
        Boolean isTrackDetails = (Boolean)getView().getFormShowParameter().getCustomParam("isTrackDetails");

        ListShowParameter showParameter = new ListShowParameter();
        OpenStyle openStyle = showParameter.getOpenStyle();
        // The target key makes the list render inside the tab whose key was just selected.
        showParameter.getOpenStyle().setTargetKey(subTabKey);
        // 设置单据标识
        showParameter.setBillFormId(FORM_MAP.get(subTabKey));
        //传入的appremregid参数
        showParameter.setCustomParam("appremregid",appRemRegId);
        //当前页面所部署的机构(从表单插件传递过来,过滤机构下的数据)
        showParameter.setCustomParam("org",orgId);
        //打开form撤消跟踪过来,要隐藏按钮操作(关闭)
        showParameter.setCustomParam("isTrackDetails",isTrackDetails);

        // This is the same open-style object as the one given the target key above, so both
        // settings apply to one style.
        Optional.ofNullable(openStyle).ifPresent(pageStyle -> pageStyle.setShowType(ShowType.InContainer));
        // 缓存pageId
        this.getPageCache().put(subTabKey + RequestContext.get().getCurrUserId(), showParameter.getPageId());
        // The page id was cached before showForm, so the next selection of this tab takes the
        // refresh branch.
        this.getView().showForm(showParameter);
    }

}
