/*
 * Drives a record page that shows report tabs as two tiers of clickable panels: up to ten groups,
 * each holding up to ten activities, and an embedded page for the chosen activity. Data flows from
 * getReportTabs, which caches the tab list in the page cache, into setActivityGroups and then
 * through clickGroupOrder, setActivitys and clickActiveOrder to openActivePage. setActivitys
 * stores the current group's activities under "curOneLevel", and clickActiveOrder reads them back,
 * so a group must be selected before any activity click can work. Each opener records the embedded
 * page id under "pageId", which openActivePage uses to close the previous page before it shows the
 * next one.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.domain.appremrec.service.AppRemRecTabService;
import kd.sihc.soecadm.business.domain.disp.service.DispBatchDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.queryservice.apprempre.DemRecPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.dto.TabEntity;

import org.apache.commons.lang3.StringUtils;

public final class AppRemRecEditPlugin extends AbstractFormPlugin {

    /**
     * Obtained through ServiceFactory and used only by openDispbatchPage to find and load the
     * registration's dispatch batch.
     */
    private final DispBatchDomainService dispBatchDomainService = ServiceFactory.getService(DispBatchDomainService.class);

    private final AppRemRegQueryService appRemRegQueryService = new AppRemRegQueryService();

    private final DemRecPreQueryService demRecPreQueryService = new DemRecPreQueryService();

    /**
     * activeSelectStyle is sent as the "cstyles" metadata of the chosen activity panel, and
     * activeStyle is sent for every other activity panel.
     */
    private String activeSelectStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ==";
    private String activeStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ==";
    /**
     * groupSelectStyle is applied to the chosen group panel and groupStyle to the rest, in the
     * same way as the two activity styles above.
     */
    private String groupSelectStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgYmFja2dyb3VuZDp2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbiAgY29sb3I6I2ZmZiAhaW1wb3J0YW50O1xufVxuJCBpe1xuICBjb2xvcjojZmZmICFpbXBvcnRhbnQ7XG59In0=";
    private String groupStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgYmFja2dyb3VuZDp2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbiAgY29sb3I6I2ZmZiAhaW1wb3J0YW50O1xufVxuJDpob3ZlciBpe1xuICBjb2xvcjojZmZmICFpbXBvcnRhbnQ7XG59In0=";

    @Override
    public void registerListener(EventObject e) {
        // Registers all ten group and ten activity panels, whether or not they become visible,
        // because click derives the panel index from the key's last character.
        super.registerListener(e);
        addClickListeners("flexgroup0", "flexgroup1", "flexgroup2", "flexgroup3", "flexgroup4", "flexgroup5",
            "flexgroup6", "flexgroup7", "flexgroup8", "flexgroup9",
            "flexactive0", "flexactive1", "flexactive2", "flexactive3", "flexactive4", "flexactive5",
            "flexactive6", "flexactive7", "flexactive8", "flexactive9");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Every panel and page box starts hidden, so only as many panels appear as the tab data
        // fills in.
        getView().setVisible(Boolean.FALSE, "nodatatip", "localpagebox");
        getView().setVisible(Boolean.FALSE, "flexgroup0", "flexgroup1", "flexgroup2", "flexgroup3", "flexgroup4", "flexgroup5",
            "flexgroup6", "flexgroup7", "flexgroup8", "flexgroup9");
        getView().setVisible(Boolean.FALSE, "flexactive0", "flexactive1", "flexactive2", "flexactive3", "flexactive4", "flexactive5",
            "flexactive6", "flexactive7", "flexactive8", "flexactive9");
        // This is the first call to getReportTabs, so it fills the "report_tabs" cache that later
        // clicks read from.
        setActivityGroups(getReportTabs());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Group keys are tested before activity keys. Any other clicked key is ignored.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.contains("flexgroup")) {
            // Takes only the final character, so "flexgroup7" yields 7. Indices are therefore
            // single digits, matching the ten registered panels.
            int index = Integer.parseInt(key.substring(key.length() - 1, key.length()));
            clickGroupOrder(index);
        } else if (key.contains("flexactive")) {
            // Uses the same last-digit parsing as above; "flexactive3" becomes index 3 within the
            // current group.
            int index = Integer.parseInt(key.substring(key.length() - 1, key.length()));
            clickActiveOrder(index);
        }
    }

    /**
     * Shows one group panel per report tab and selects the first group.
     *
     * @param trailData report tab groups
     */
    private void setActivityGroups(List<Map<String, Object>> trailData) {
        // A null tab list leaves every group hidden and selects nothing.
        if (Objects.isNull(trailData)) {
            return;
        }

        // For three tabs, panels flexgroup0 to flexgroup2 are shown. At index 2, which is the last
        // one, its flexdivide2 and flexseat2 are hidden so no separator trails the final group.
        for (int index = 0; index < trailData.size(); index++) {
            getView().setVisible(Boolean.TRUE, "flexgroup" + index);
            if (index + 1 == trailData.size()) {
                getView().setVisible(Boolean.FALSE, "flexdivide" + index, "flexseat" + index);
            }
            Object name = trailData.get(index).get("trackname");
            // The groupvectorap icon is hidden for every shown group. The label keeps its
            // design-time text when the tab has no "trackname".
            getView().setVisible(Boolean.FALSE, "groupvectorap" + index);
            if (Objects.nonNull(name)) {
                Label lblUp = (Label) getControl("grouplabelap" + index);
                lblUp.setText((String) name);
            }
        }
        // The first group is always selected after the panels are built, and this cascades down to
        // its first activity.
        clickGroupOrder(0);
    }

    /**
     * Highlights the selected group and shows its activities.
     *
     * @param order index of the selected group
     */
    @SuppressWarnings("unchecked")
    private void clickGroupOrder(int order) {
        // Each map carries a single "cstyles" entry, which updateControlMetadata applies to a
        // panel.
        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        selectedStyle.put("cstyles", groupSelectStyle);
        style.put("cstyles", groupStyle);

        // reset every group to the normal style, then mark the selected one
        for (int index = 0; index < 10; index++) {
            getView().updateControlMetadata("flexgroup" + index, style);
        }
        getView().updateControlMetadata("flexgroup" + order, selectedStyle);
        setActivitys(order);

    }

    /**
     * Shows the activity tabs of the given group and opens the first one.
     *
     * @param order index of the group
     */
    @SuppressWarnings("unchecked")
    private void setActivitys(int order) {
        // Reads the tabs from the page cache each time, because a click only supplies the group
        // index.
        List<Map<String, Object>> trailData = getReportTabs();
        // The "activityentry" value of the group map is cast to a list of TabEntity. A null value
        // leaves all activity panels hidden and opens no page.
        List<TabEntity> activitys = (List<TabEntity>) trailData.get(order).get("activityentry");

        getView().setVisible(Boolean.FALSE, "flexactive0", "flexactive1", "flexactive2", "flexactive3", "flexactive4", "flexactive5",
            "flexactive6", "flexactive7", "flexactive8", "flexactive9");

        if (Objects.nonNull(activitys)) {
            // keep the current group's activities for later clicks
            getView().getPageCache().put("curOneLevel", SerializationUtils.serializeToBase64(activitys));
            for (int index = 0; index < activitys.size(); index++) {
                getView().setVisible(Boolean.TRUE, "flexactive" + index);
                Label lblUp = (Label) getControl("activelabel" + index);
                lblUp.setText(activitys.get(index).getTabName());
            }
            // a single activity needs no tab bar
            getView().setVisible(Boolean.valueOf(activitys.size() != 1), "activetab");
            clickActiveOrder(0);
        }
    }

    /**
     * Highlights the selected activity and opens its page.
     *
     * @param order index of the activity within the current group
     */
    @SuppressWarnings("unchecked")
    private void clickActiveOrder(int order) {
        // Relies on setActivitys having stored "curOneLevel" before any activity panel is clicked.
        List<TabEntity> activitys = (List<TabEntity>) SerializationUtils.deSerializeFromBase64(getView().getPageCache().get("curOneLevel"));
        // Index guard: with 3 activities, order 3 gives 2 < 3 and returns without restyling, while
        // order 2 proceeds.
        if (activitys.size() - 1 < order) {
            return;
        }
        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        selectedStyle.put("cstyles", activeSelectStyle);
        style.put("cstyles", activeStyle);
        // All ten activity panels are reset before the chosen one is highlighted, as in
        // clickGroupOrder.
        for (int index = 0; index < 10; index++) {
            getView().updateControlMetadata("flexactive" + index, style);
        }
        getView().updateControlMetadata("flexactive" + order, selectedStyle);

        openActivePage(activitys.get(order));
    }

    /**
     * Opens the page that belongs to the given tab, or a no-data page.
     *
     * @param curTab the selected tab
     */
    private void openActivePage(TabEntity curTab) {

        // close the page opened for the previous tab
        String pageId = getPageCache().get("pageId");
        if (StringUtils.isNotEmpty(pageId)) {
            // The cached id may name a page that is already closed, so the view lookup is checked
            // for null before close.
            IFormView view = getView().getView(pageId);
            if (Objects.nonNull(view)) {
                view.close();
            }
        }

        // The registration id bound to this form is the key that every branch below uses to find
        // the page's data.
        Long appremregid = (Long) getModel().getValue("appremregid");
        String pageNum = curTab.getActivityPage();
        // Dispatch is by tab number. Two preparation tabs look up their own bill ids,
        // "tabone_other" shows only the no-data form, and every other tab is treated as a workflow
        // activity.
        if (HRStringUtils.equals("tabone_other", curTab.getNumber())) {
            getView().setVisible(Boolean.FALSE, "nodatatip", "activitypagebox");
            getView().setVisible(Boolean.TRUE, "localpagebox");
            showNoDataPage();
        } else if (HRStringUtils.equals("soecadm_motionpre", curTab.getNumber())) {
            // A null or 0 motion-preparation id means no bill exists yet, so the no-data tip is
            // shown instead.
            Long motionPreId = appRemRegQueryService.getMotionPreId(appremregid);
            if (motionPreId != null && motionPreId != 0L) {
                getView().setVisible(Boolean.FALSE, "nodatatip", "localpagebox");
                getView().setVisible(Boolean.TRUE, "activitypagebox");
                openPrePage(motionPreId, pageNum, appremregid);
            } else {
                showNoDataPageWithPre();
            }
        } else if (HRStringUtils.equals("soecadm_demrecpre", curTab.getNumber())) {
            Long motionPreId = appRemRegQueryService.getMotionPreId(appremregid);
            // The demotion-preparation bill is found through the motion-preparation id, so it
            // depends on the same lookup as the branch above.
            Long demRecId = demRecPreQueryService.queryDemRecPreIdByMotionPreId(motionPreId);
            if (demRecId != null && demRecId != 0L) {
                getView().setVisible(Boolean.FALSE, "nodatatip", "localpagebox");
                getView().setVisible(Boolean.TRUE, "activitypagebox");
                openPrePage(demRecId, pageNum, appremregid);
            } else {
                showNoDataPageWithPre();
            }
        } else {
            // workflow activity: open its page only once the activity has been reached
            Map<String, Object> activityMap = getIsLightActivity(curTab.getActivityId());
            // A null result means no matching runtime workflow node exists. The tip shows
            // flex_nohj rather than flex_nodata.
            if (activityMap == null) {
                getView().setVisible(Boolean.FALSE, "activitypagebox", "localpagebox");
                getView().setVisible(Boolean.TRUE, "nodatatip");
                getView().setVisible(Boolean.FALSE, "flex_nodata");
                getView().setVisible(Boolean.TRUE, "flex_nohj");
                showNoDataPage();
            } else if (HRStringUtils.equals("1", String.valueOf(activityMap.get("activityStatus")))) {
                getView().setVisible(Boolean.FALSE, "nodatatip", "localpagebox");
                getView().setVisible(Boolean.TRUE, "activitypagebox");
                // Dispatch-list and publication tabs need their own key lookups. All other
                // activity pages are opened by registration id through openOtherPage.
                if (HRStringUtils.equals("soecadm_displist", curTab.getNumber())) {
                    openDispbatchPage(appremregid);
                } else if (HRStringUtils.equals("soecadm_pubper", curTab.getNumber())) {
                    openPubPage(appremregid, pageNum);
                } else {
                    openOtherPage(appremregid, pageNum);
                }
            } else {
                getView().setVisible(Boolean.FALSE, "activitypagebox", "localpagebox");
                getView().setVisible(Boolean.TRUE, "nodatatip");
                getView().setVisible(Boolean.TRUE, "flex_nodata");
                getView().setVisible(Boolean.FALSE, "flex_nohj");
                showNoDataPage();
            }
        }
    }

    /**
     * Loads the "soecadm_nodata" form into "activitypagebox" with rights checking turned off, and
     * records its page id under "pageId" so the next switch closes it.
     */
    private void showNoDataPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_nodata");
        formShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setHasRight(true);
        getView().showForm(formShowParameter);
        getPageCache().put("pageId", formShowParameter.getPageId());
    }

    /**
     * Shows the same tip layout as the unreached-activity case, with flex_nohj visible, and is
     * used when a preparation bill is missing.
     */
    private void showNoDataPageWithPre() {
        getView().setVisible(Boolean.FALSE, "activitypagebox", "localpagebox");
        getView().setVisible(Boolean.TRUE, "nodatatip");
        getView().setVisible(Boolean.FALSE, "flex_nodata");
        getView().setVisible(Boolean.TRUE, "flex_nohj");
        showNoDataPage();
    }

    /**
     * Opens the bill of the given page that belongs to the registration.
     *
     * @param appremregid registration id
     * @param pageNum     number of the page to open
     */
    private void openOtherPage(Long appremregid, String pageNum) {
        // the bill data lives in the parent form of the page
        HRBaseServiceHelper formServiceHelper = new HRBaseServiceHelper("bos_formmeta");
        // Looks up the page's form metadata by number and reads the number of its parent form.
        // That parent entity is then queried for the bill.
        DynamicObject formDyn = formServiceHelper.queryOne("parentid", new QFilter("number", "=", pageNum));
        String parentName = formDyn.getString("parentid.number");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(parentName);
        // Takes one record whose appremregid matches. Its primary key becomes the bill that the
        // page opens.
        DynamicObject activeDyn = serviceHelper.queryOne("id", new QFilter[]{new QFilter("appremregid", "=", appremregid)});

        BillShowParameter activeShowParameter = new BillShowParameter();
        activeShowParameter.setFormId(pageNum);
        activeShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        activeShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        activeShowParameter.setPkId(activeDyn.getPkValue());
        activeShowParameter.setCustomParam("openfromrec", "soecadm_appremrec");
        activeShowParameter.setHasRight(true);
        // Forwards this form's "already_open_edit_page" parameter to the embedded page. Every
        // opener does the same.
        activeShowParameter.setCustomParam("already_open_edit_page", getView().getFormShowParameter().getCustomParam("already_open_edit_page"));
        getView().showForm(activeShowParameter);
        // Records the embedded page id so the next call to openActivePage can close this page.
        getPageCache().put("pageId", activeShowParameter.getPageId());
    }

    /**
     * Opens a preparation bill in edit status.
     *
     * @param preId       id of the preparation bill
     * @param pageNum     number of the page to open
     * @param appRemRegId registration id
     */
    private void openPrePage(Long preId, String pageNum, Long appRemRegId) {
        BillShowParameter activeShowParameter = new BillShowParameter();
        activeShowParameter.setFormId(pageNum);
        activeShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        activeShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        activeShowParameter.setPkId(preId);
        activeShowParameter.setCustomParam("openfromrec", "soecadm_appremrec");
        activeShowParameter.setCustomParam("appremregid", appRemRegId);
        activeShowParameter.setHasRight(true);
        // Unlike the other openers, preparation bills are opened explicitly in edit status and
        // receive the registration id as a custom parameter.
        activeShowParameter.setStatus(OperationStatus.EDIT);
        activeShowParameter.setCustomParam("already_open_edit_page", getView().getFormShowParameter().getCustomParam("already_open_edit_page"));
        getView().showForm(activeShowParameter);
        getPageCache().put("pageId", activeShowParameter.getPageId());
    }

    // opens the dispatch batch of the registration in the form matching its message settings
    private void openDispbatchPage(Long appremregid) {
        // Only the first dispatch batch found for the registration is used.
        List<Long> dispbatchids = dispBatchDomainService.queryDispBatchIdsByAppRemRegIds(Lists.newArrayList(appremregid));
        BillShowParameter activeShowParameter = new BillShowParameter();
        DynamicObject dispDyn = dispBatchDomainService.queryDispBatchByIds(Lists.newArrayList(dispbatchids.get(0)))[0];
        // If isoutmsgtmpl is true, outmsgoa picks between soecadm_rec_dispoa and
        // soecadm_rec_dispnooa. If isoutmsgtmpl is false, soecadm_rec_dispbat is used.
        activeShowParameter.setFormId(dispDyn.getBoolean("isoutmsgtmpl")
            ? (dispDyn.getBoolean("outmsgoa") ? "soecadm_rec_dispoa" : "soecadm_rec_dispnooa")
            : "soecadm_rec_dispbat");
        activeShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        activeShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        activeShowParameter.setPkId(dispbatchids.get(0));
        activeShowParameter.setCustomParam("openfromrec", "soecadm_appremrec");
        activeShowParameter.setCustomParam("already_open_edit_page", getView().getFormShowParameter().getCustomParam("already_open_edit_page"));
        getView().showForm(activeShowParameter);
        getPageCache().put("pageId", activeShowParameter.getPageId());
    }

    // opens the publication batch of the registration
    private void openPubPage(Long appremregid, String pageNum) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_pubper");
        // Finds the registration's soecadm_pubper record. The embedded page opens its publication
        // batch (pubbatid), and the record's own key is passed along as "pubperid".
        DynamicObject activeDyn = serviceHelper.queryOne("pubbatid", new QFilter[]{new QFilter("appremregid", "=", appremregid)});
        BillShowParameter activeShowParameter = new BillShowParameter();
        activeShowParameter.setFormId(pageNum);
        activeShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        activeShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        activeShowParameter.setPkId(activeDyn.getLong("pubbatid"));
        activeShowParameter.setCustomParam("pubperid", activeDyn.getPkValue());
        activeShowParameter.setCustomParam("openfromrec", "soecadm_appremrec");
        activeShowParameter.setCustomParam("appremregid", appremregid);
        activeShowParameter.setCustomParam("already_open_edit_page", getView().getFormShowParameter().getCustomParam("already_open_edit_page"));
        getView().showForm(activeShowParameter);
        getPageCache().put("pageId", activeShowParameter.getPageId());
    }

    // returns the runtime workflow node of the given activity, or null if it has not been reached
    private Map<String, Object> getIsLightActivity(Long activityId) {
        // Collects runtime nodes for every application record of the registration. A query whose
        // "success" flag is false adds nothing.
        Long appremregid = (Long) getModel().getValue("appremregid");
        AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
        DynamicObject[] appRemInfos = service.getAppInfos(appremregid);
        if (!ArrayUtils.isEmpty(appRemInfos)) {
            List<List<Map<String, Object>>> flowData = new ArrayList<>(10);
            for (DynamicObject dynamicObject : appRemInfos) {
                WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
                Map<String, Object> queRunActResult = workFlowExternalService.queryRuntimeActivityNode(dynamicObject);
                if ((Boolean) queRunActResult.get("success")) {
                    @SuppressWarnings("unchecked") List<Map<String, Object>> data = (List<Map<String, Object>>) queRunActResult.get("data");
                    flowData.add(data);
                }
            }
            for (List<Map<String, Object>> flowInstance : flowData) {
                for (Map<String, Object> nodeMap : flowInstance) {
                    // A node matches only when isProcessNode, isExampleExist and delStatus equal
                    // the string "1", isInNodeAfter is present, and its activityId parses to the
                    // given id. The first match across all flow instances is returned.
                    if ("1".equals(nodeMap.get("isProcessNode")) && Objects.nonNull(nodeMap.get("isInNodeAfter")) && "1".equals(nodeMap.get("isExampleExist"))
                        && "1".equals(nodeMap.get("delStatus"))
                        && Long.valueOf(String.valueOf(nodeMap.get("activityId"))).equals(activityId)) {
                        return nodeMap;
                    }
                }
            }
        }
        return null;
    }

    // report tabs, cached in the page cache
    private List<Map<String, Object>> getReportTabs() {
        // Tabs are built once per page through AppRemRecTabService and stored base64-serialized.
        // Later calls deserialize a fresh copy, so changes to a returned list are never written
        // back to the cache.
        IPageCache pageCache = this.getPageCache();
        String cachedReportTabs = pageCache.get("report_tabs");
        if (HRStringUtils.isEmpty(cachedReportTabs)) {
            List<Map<String, Object>> reportTabs = AppRemRecTabService.getReportTabs();
            pageCache.put("report_tabs", SerializationUtils.serializeToBase64(reportTabs));
            return reportTabs;
        } else {
            return (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cachedReportTabs);
        }
    }
}
