/*
 * Static helpers that read the configuration behind the record report's tabs. getReportTabs turns
 * every soecadm_rectrack row, ordered by seq, into a map holding its track name and a list of
 * TabEntity built from its activityentry rows. getActivityPageNumberOrNameById follows a
 * soecadm_activity row to its activitypage reference and reads one property of it.
 */
package kd.sihc.soecadm.business.domain.appremrec.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.common.dto.TabEntity;

/**
 * 纪实表页签：轨迹分组及其活动页签，流程活动对应的活动单据页面
 */
public final class AppRemRecTabService {

    private static final HRBaseServiceHelper TRACK_HELPER = new HRBaseServiceHelper("soecadm_rectrack");

    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("soecadm_activity");

    private AppRemRecTabService() {
    }

    /**
     * 纪实表的轨迹分组，按序号排列
     *
     * @return 每组含名称 trackname 和活动页签 activityentry（TabEntity 列表）
     */
    public static List<Map<String, Object>> getReportTabs() {
        // A null filter loads every track. Sorting by seq fixes the order of the returned groups.
        DynamicObject[] tracks = TRACK_HELPER.query("trackname,activityentry", null, "seq");
        List<Map<String, Object>> reportTabs = new ArrayList<>(tracks.length);
        for (DynamicObject track : tracks) {
            List<TabEntity> activitys = new ArrayList<>(10);
            for (DynamicObject row : track.getDynamicObjectCollection("activityentry")) {
                // Each TabEntity takes the row's number, tabname, activity id and activitypage, in
                // that constructor order.
                activitys.add(new TabEntity(row.getString("number"), row.getString("tabname"), row.getLong("activity"),
                        row.getString("activitypage")));
            }
            // Each group map has exactly two keys, trackname and activityentry.
            Map<String, Object> reportTab = new HashMap<>(2);
            reportTab.put("trackname", track.getString("trackname"));
            reportTab.put("activityentry", activitys);
            reportTabs.add(reportTab);
        }
        return reportTabs;
    }

    /**
     * 流程活动对应活动单据页面的编码或名称
     *
     * @param activityId 流程活动ID
     * @param property   number 或 name
     * @return 页面编码或名称，活动不存在时为空串
     */
    public static String getActivityPageNumberOrNameById(Long activityId, String property) {
        DynamicObject activity = ACTIVITY_HELPER.queryOne("activitypage", activityId);
        // The property is appended to the reference path, so passing number reads
        // activitypage.number. A missing activity returns an empty string, not null.
        return activity == null ? "" : activity.getString("activitypage." + property);
    }
}
