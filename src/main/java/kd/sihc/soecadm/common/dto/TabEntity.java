/*
 * Value object for one record tab: its code, name, process activity id and the page code shown for
 * that activity. Fields are set only in the constructor and read through getters.
 */
package kd.sihc.soecadm.common.dto;

import java.io.Serializable;

/**
 * 纪实表页签：页签编码、名称、对应流程活动及其纪实页面
 */
public class TabEntity implements Serializable {

    /**
     * A fixed version id keeps serialized tabs readable while the field set stays the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 页签编码
     */
    private String number;

    /**
     * 页签名称
     */
    private String tabName;

    /**
     * 流程活动ID
     */
    private Long activityId;

    /**
     * 纪实页面编码
     */
    private String activityPage;

    /**
     * Any argument may be null; no check is made.
     */
    public TabEntity(String number, String tabName, Long activityId, String activityPage) {
        this.number = number;
        this.tabName = tabName;
        this.activityId = activityId;
        this.activityPage = activityPage;
    }

    public String getNumber() {
        return number;
    }

    public String getTabName() {
        return tabName;
    }

    public Long getActivityId() {
        return activityId;
    }

    public String getActivityPage() {
        return activityPage;
    }
}
