/*
 * Builds an attachment list for one registration, identified by the appremregid show parameter,
 * from the service's own attachments plus any extra ones returned by an extension plugin. The
 * combined list is stored in the page cache under "attinfo" and shown as one grid row per
 * attachment. Later clicks read that cached list back: the spread and retract buttons swap two
 * panels, and download checks permission, keeps only selected attachments that still exist, and
 * runs a realtime job whose closed callback downloads the returned URL. Clicking an attachment
 * name previews it. afterCreateNewData must run first, because the click handlers rely on the
 * cache it fills.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.extpoint.IAttachmentDownloadExtPlugin;
import kd.sdk.sihc.soecadm.business.internal.ServiceFactory;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.application.service.allattachmentdownload.AllAttachmentDownloadApplicationService;
import kd.sihc.soecadm.common.enums.activity.ActivityBillIdentifyingEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public final class AppRemRecShowAndCloseBillPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final Log LOG = LogFactory.getLog(AppRemRecShowAndCloseBillPlugin.class);
    private static final AllAttachmentDownloadApplicationService attService =
        ServiceFactory.getService(AllAttachmentDownloadApplicationService.class);
    public static final String ATTID = "attid";
    public static final String RETRACTVIEW = "retractview";
    public static final String SPREADVIEW = "spreadview";
    public static final String ACTIVEATTCAHMENT = "activeattcahment";
    public static final String SIHC_SOECADM_FORMPLUGIN = "sihc-soecadm-formplugin";
    // 张开
    public static final String SPREAD = "spread";

    // 收起
    public static final String RETRACT = "retract";
    // 下载附件
    public static final String DOWNLOAD = "download";
    // 图标
    public static final String IMAGE = "image";
    // 个数
    public static final String TOTALRETRACT = "totalretract";
    // 个数
    public static final String TOTALSPREAD = "totalspread";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);

        // The show parameter must hold a Long, because it is cast directly.
        Long appRemRegId = (Long)getView().getFormShowParameter().getCustomParam("appremregid");

        List<Map<String, Object>> appRemRegAtt = new ArrayList<>(16);
        // The starting ArrayList is replaced at once. The addAll further down then changes the
        // list this call returns, so that list must be modifiable.
        appRemRegAtt = attService.getAppRemRegAtt(appRemRegId, true);
        // 获取其他业务的附件,放在适当的地方
        HRPluginProxy<IAttachmentDownloadExtPlugin> proxy =
            HRPlugInProxyFactory.create(null, IAttachmentDownloadExtPlugin.class,
                "kd.sdk.sihc.soecadm.business.extpoint.IAttachmentDownloadExtPlugin#beforeLoadPageGetExtraAttachments",
                null);
        // callReplace gives one entry per plugin, and a missing plugin contributes null. Only the
        // first entry is used, and a null first entry is skipped by the check below.
        List<List<Map<String, Object>>> lists =
            proxy.callReplace(plugin -> plugin != null
                ? plugin.beforeLoadPageGetExtraAttachments(Collections.singletonList(appRemRegId)) : null);

        if (!lists.isEmpty() && lists.get(0) != null) {
            List<Map<String, Object>> extraAttachments = lists.get(0);
            List<Map<String, Object>> maps = attService.generateListMapOfExtraAttachments(extraAttachments);
            if (!maps.isEmpty()) {
                appRemRegAtt.addAll(maps);
            }
        }

        // The list is serialized because click and hyperLinkClick run later and rebuild it from
        // the page cache. Every value in the maps must therefore survive serialization.
        getPageCache().put("attinfo", SerializationUtils.serializeToBase64(appRemRegAtt));
        LOG.info("AppRemRecShowAndCloseBillPlugin.afterCreateNewData list:{}", appRemRegAtt);
        // 附件为空的时候,收起和下载不可用.面板不可用

        if (CollectionUtils.isEmpty(appRemRegAtt)) {
            getView().setVisible(false, RETRACTVIEW);
            getView().setVisible(false, "downloads");
            getView().setVisible(false, "flexentryentity");

            getView().setVisible(true, SPREADVIEW);
            getView().setVisible(true, IMAGE);
        } else {
            getView().setVisible(true, RETRACTVIEW);
            getView().setVisible(false, SPREADVIEW);
            getView().setVisible(true, "downloads");
            getView().setVisible(true, "flexentryentity");
            getView().setVisible(false, IMAGE);
        }

        // Both counter labels show the same count through the "%s" resource format; for example,
        // two service attachments plus one extra attachment show "3" on both labels.
        int size = appRemRegAtt.size();
        Label totalRetract = getView().getControl(TOTALRETRACT);
        totalRetract
            .setText(ResManager.loadKDString("%s", "AppRemRecShowAndCloseBillPlugin_0", SIHC_SOECADM_FORMPLUGIN, size));

        Label totalSpread = getView().getControl(TOTALSPREAD);
        totalSpread
            .setText(ResManager.loadKDString("%s", "AppRemRecShowAndCloseBillPlugin_0", SIHC_SOECADM_FORMPLUGIN, size));

        // The counters are hidden at zero, so an empty list never shows "0".
        if (size == 0) {
            getView().setVisible(false, TOTALRETRACT);
            getView().setVisible(false, TOTALSPREAD);
        } else {
            getView().setVisible(true, TOTALRETRACT);
            getView().setVisible(true, TOTALSPREAD);
        }
        // Each row stores the attachment's attPkId in the attid column. Later handlers use that id
        // to find the matching map in the cached list, so the lookup does not depend on row
        // positions.
        int newEntryRow = 0;
        for (Map<String, Object> attMap : appRemRegAtt) {
            newEntryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("activename", attMap.get("typeName"), newEntryRow);
            this.getModel().setValue(ACTIVEATTCAHMENT, attMap.get("name"), newEntryRow);
            this.getModel().setValue("attid", attMap.get("attPkId"), newEntryRow);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering this class as the grid's hyperlink listener is what routes clicks on the
        // attachment name column to hyperLinkClick.
        EntryGrid control = (EntryGrid)this.getControl("entryentity");
        control.addHyperClickListener(this);

        this.addClickListeners(SPREAD);
        this.addClickListeners(RETRACT);
        this.addClickListeners(DOWNLOAD);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // 张开的点击事件
        if (HRStringUtils.equals(SPREAD, source.getKey())) {
            // Spread and retract only swap which of the two panels is visible; the grid data is
            // not touched.
            getView().setVisible(true, RETRACTVIEW);
            getView().setVisible(false, SPREADVIEW);
        }
        // 收起的点击事件
        if (HRStringUtils.equals(RETRACT, source.getKey())) {
            getView().setVisible(false, RETRACTVIEW);
            getView().setVisible(true, SPREADVIEW);
        }
        // 下载附件
        if (HRStringUtils.equals(DOWNLOAD, source.getKey())) {
            // 判断是否有下载权限，没有权限不给下载，直接提示
            boolean attDlPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo(PageUtils.getCheckRightAppId(getView().getFormShowParameter(), "soecadm"))
                    .getId(),
                "soecadm_appremrec", "1Z3XAIKM8D4X");

            // Permission is checked for the current user against the app resolved from the show
            // parameter (falling back to soecadm) on entity soecadm_appremrec. If the check fails,
            // the user sees an error and no job is started.
            if (!attDlPerm) {
                getView().showErrorNotification(ResManager.loadKDString("无干部选拔任用纪实表的“下载附件”权限，请联系管理员。",
                    "AppRemRecShowAndCloseBillPlugin_4", SIHC_SOECADM_FORMPLUGIN, new Object[0]));
                return;
            }

            EntryGrid entry = this.getControl("entryentity");
            // Selected row indices are positions in getDataEntitys, which is why they are used
            // below to pick the row objects.
            int[] selectRows = entry.getSelectRows();
            LOG.info("AppRemRecShowAndCloseBillPlugin.click int[] selectRows:{}", selectRows);
            int length = selectRows.length;
            DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();

            // With nothing selected, the user sees a tip and no job starts.
            if (length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "AppRemRecShowAndCloseBillPlugin_2", SIHC_SOECADM_FORMPLUGIN, new Object[0]));

                return;
            }

            List<Map<String, Object>> appRemRegAtt =
                (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(getPageCache().get("attinfo"));
            LOG.info("AppRemRecShowAndCloseBillPlugin.click list:{}", appRemRegAtt);
            List<DynamicObject> selectDyList = new ArrayList<>(dataEntitys.length);
            for (int select : selectRows) {
                selectDyList.add(dataEntitys[select]);
            }

            List<Long> selectAttIdList =
                selectDyList.stream().map(dynamicObject -> dynamicObject.getLong(ATTID)).collect(Collectors.toList());
            // 附件id存在才能下载附件
            List<Long> existsAttIdList = attService.getExistsAttIdList(selectAttIdList);

            // The cached list is filtered, not the grid rows. Because existsAttIdList was built
            // from the selected ids only, the result is the selected attachments that still exist;
            // for example, if rows with ids 11 and 12 are selected and 12 is gone, only the map
            // for 11 is kept.
            List<Map<String, Object>> selectAttList =
                appRemRegAtt.stream().filter(map -> existsAttIdList.contains((Long)map.get("attPkId")))
                    .collect(Collectors.toList());

            // The job receives a fixed radiogroupfield value of 1, the kept attachment maps under
            // "appremregids", their count under "time", and this page's id.
            int type = 1;
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(5);
            params.put("radiogroupfield", type);
            params.put("appremregids", selectAttList);
            params.put("time", selectAttList.size());
            params.put("pageId", getView().getPageId());
            // If none of the selected attachments still exist, no job is dispatched; the user is
            // told the attachments no longer exist.
            if (selectAttList.size() > 0) {
                this.dispatch(params);
            } else {
                getView().showTipNotification(ResManager.loadKDString("附件已不存在，无法下载。",
                    "SingleAttachmentDownLoadTask_2", "sihc-soecadm-business", new Object[0]));
            }
        }
    }

    /**
     * 点击附件名称,预览附件.
     * 
     * @param hyperLinkClickEvent 点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 判断点击的列是附件的名称
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (ACTIVEATTCAHMENT.equals(fieldName)) {
            // 从页面缓存中获取附件信息
            List<Map<String, Object>> appRemRegAtt =
                (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(getPageCache().get("attinfo"));

            // 获取点击的行号
            EntryGrid entry = this.getControl("entryentity");
            // The clicked row comes with the event, whatever rows are ticked for download.
            int selectRow = hyperLinkClickEvent.getRowIndex();
            DynamicObject dataEntity = entry.getEntryData().getDataEntitys()[selectRow];
            Long attId = dataEntity.getLong(ATTID);

            // 根据附件id获取附件是否存在
            List<Long> existsAttIdList = attService.getExistsAttIdList(ImmutableList.of(attId));
            // 附件不存在时提示刷新页面
            if (ObjectUtils.isEmpty(existsAttIdList)) {
                // A deleted attachment stops the preview here, before the cached list is searched.
                getView().showTipNotification(ResManager.loadKDString("该附件不存在，无法预览，请刷新页面。",
                    "AppRemRecShowAndCloseBillPlugin_1", SIHC_SOECADM_FORMPLUGIN, new Object[0]));
                return;
            }
            // The long from getLong unboxes the cached Long, so the ids are compared by value.
            // get() needs a match, which holds because the grid rows were built from this same
            // cached list.
            Map<String, Object> map = appRemRegAtt.stream().filter(attMap -> {
                if (dataEntity.getLong(ATTID) == (Long)attMap.get("attPkId")) {
                    return true;
                } else {
                    return false;
                }
            }).findFirst().get();

            // Missing interid or billtype keys default to empty strings, which then take the
            // bill-attachment branch below unless the source flag is set.
            String interId = map.containsKey("interid") ? (String)map.get("interid") : "";
            String billType = map.containsKey("billtype") ? (String)map.get("billtype") : "";
            String attachmentPanel = (String)map.get("attachmentpanel");
            Map<String, Object> preMap = null;
            // 附件来源为bd_attachment时,根据附件id获取附件
            Boolean attachmentSourceFlag = Boolean.FALSE;
            if (map.containsKey("attachmentSource") && "bd_attachment".equals(map.get("attachmentSource"))) {
                attachmentSourceFlag = Boolean.TRUE;
            }

            // Attachments from the SOECADM_DISCDECI bill type, or from bd_attachment, are resolved
            // directly by attachment id. All others are looked up in their source bill's
            // attachment panel and matched by attPkId.
            if (ActivityBillIdentifyingEnum.SOECADM_DISCDECI.getCode().equals(billType) || attachmentSourceFlag) {
                // 当审批单时,或者附件来源是基础平台的附件要根据附件id获取附件
                preMap = attService.getAttachmentFieldInfo(attId);
                LOG.info("AppRemRecShowAndCloseBillPlugin.hyperLinkClick preMap0:{}", preMap);
            } else {
                // 其他单据
                List<Map<String, Object>> attachments =
                    AllAttachmentDownloadApplicationService.getAttachments(billType, interId, attachmentPanel);
                // 构造参数
                preMap = attachments.stream().filter(attMap -> {
                    // get() throws if the source bill's panel no longer holds an attachment with
                    // this id.
                    if (dataEntity.getLong(ATTID) == (Long)attMap.get("attPkId")) {
                        return true;
                    } else {
                        return false;
                    }
                }).findFirst().get();
                LOG.info("AppRemRecShowAndCloseBillPlugin.hyperLinkClick preMap1:{}", preMap);
            }
            // 将参数值放在预览中
            getView().previewAttachment(preMap);
        }
    }

    /**
     * Starts AppRemRecShowAndCloseDownLoadTask as a realtime job through a progress form that
     * cannot go to the background but can be stopped. When the form closes, it reports back
     * through the "singletaskcloseback" action id.
     */
    private void dispatch(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        // 必要参数,服务id
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        // 作业类型
        jobInfo.setJobType(JobType.REALTIME);
        // 构造参数作业名称
        jobInfo.setName("附件批量下载中");
        // 作业ID
        jobInfo.setId(UUID.randomUUID().toString());
        // 任务类名称
        jobInfo.setTaskClassname(
            "kd.sihc.soecadm.business.application.service.allattachmentdownload.AppRemRecShowAndCloseDownLoadTask");
        // 作业参数
        jobInfo.setParams(params);
        // The task runs in the current user's language.
        jobInfo.setRunByLang(Lang.get());
        CloseCallBack closeCallBack = new CloseCallBack(AppRemRecShowAndCloseBillPlugin.this, "singletaskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 不允许作业后台运行
        jobFormInfo.setCanBackground(false);
        // 允许作业中断
        jobFormInfo.setCanStop(true);
        JobForm.dispatch(jobFormInfo, getView());

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the download job's close is handled here; other action ids pass through after the
        // super call.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "singletaskcloseback")) {
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Expects a map whose "taskinfo" entry is a TaskInfo JSON string. Only a finished task is
     * read: its data is parsed as JSON and its "url" value is downloaded. Any missing piece, or a
     * task that has not ended, returns without a download.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>)returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String)result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        Map map = JSON.parseObject(data, Map.class);
                        // A stopped or failed job ends without data, and nothing is downloaded.
                        if (map == null) {
                            return;
                        }
                        String url = (String)map.get("url");
                        getView().download(url);
                    }
                }
            }
        }
    }
}
