/*
 * Carrier for one bill's date check: the bill key and person name, its effective date and the date
 * it is compared with. All four fields are final and set once in the constructor.
 */
package kd.sihc.soecadm.common.dto.datecompare;

import java.util.Date;

/**
 * 日期比较参数：单据的生效日期与需比较的日期
 */
public class DateValidateDTO {

    /**
     * 单据主键
     */
    private final Long billId;

    /**
     * 人员姓名
     */
    private final String name;

    /**
     * 生效日期
     */
    private final Date effectDate;

    /**
     * 比较日期：该人员已完成任免协作的最晚生效日期
     */
    private final Date compareDate;

    /**
     * Any argument may be null, and both dates are kept as given, not copied.
     */
    public DateValidateDTO(Long billId, String name, Date effectDate, Date compareDate) {
        this.billId = billId;
        this.name = name;
        this.effectDate = effectDate;
        this.compareDate = compareDate;
    }

    public Long getBillId() {
        return billId;
    }

    public String getName() {
        return name;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public Date getCompareDate() {
        return compareDate;
    }
}
