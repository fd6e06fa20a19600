/*
 * Immutable value that holds, for one appRemCollId, the earliest and latest effect dates that may
 * be chosen. It is set once through the constructor and read only through getters.
 */
package kd.sihc.soecadm.business.domain.appremcoll.bo;

import java.util.Date;

/**
 * 任免协作单生效日期可选范围
 */
public class AppRemCollEffectDateRange {

    private final Long appRemCollId;

    private final Date minDate;

    private final Date maxDate;

    public AppRemCollEffectDateRange(Long appRemCollId, Date minDate, Date maxDate) {
        this.appRemCollId = appRemCollId;
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    public Long getAppRemCollId() {
        return appRemCollId;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }
}
