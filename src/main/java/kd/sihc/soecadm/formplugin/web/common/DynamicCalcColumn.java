/*
 * Mixin for activity list plugins with two independent hooks. One pins the name and portrait
 * columns while the list columns are built; the other fills the sla column row by row as data is
 * packaged.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 活动单据列表的动态列：固定姓名和头像列，按行计算SLA列
 */
public interface DynamicCalcColumn {

    /**
     * 姓名和头像列固定
     *
     * @param args 创建列表列前事件参数
     */
    default void fixColumn(BeforeCreateListColumnsArgs args) {
        args.getListColumns().stream()
            .filter(column -> HRStringUtils.equals(column.getListFieldKey(), "fullname")
                || HRStringUtils.equals(column.getListFieldKey(), "headsculpture"))
            .forEach(column -> column.setFixed(true));
    }

    /**
     * SLA列：进行中的活动显示距处理时限（创建时间加SLA天数）的剩余天数或超期天数，其余不显示
     *
     * @param e 数据行打包事件参数
     */
    default void calcSlaColumn(PackageDataEvent e) {
        // Packaging fires once per column, so every column other than sla is left untouched.
        if (!(e.getSource() instanceof AbstractColumnDesc)
            || !HRStringUtils.equals(((AbstractColumnDesc) e.getSource()).getKey(), "sla")) {
            return;
        }
        DynamicObject rowData = e.getRowData();
        Date createTime = rowData.getDate("createtime");
        // Only rows with status "0" and a creation time get text; every other row gets a null
        // format value.
        if (createTime == null || !HRStringUtils.equals("0", rowData.getString("activitystatus"))) {
            e.setFormatValue(null);
            return;
        }
        // Days left are the row's SLA days minus the days dateDiff counts from creation to now.
        // With SLA 5, a row created 3 days ago gives 2, shown as 剩余2天; one created 7 days ago
        // gives -2, shown as 超期2天.
        long leftDays = rowData.getLong("sla") - HRDateTimeUtils.dateDiff("dd", createTime, new Date());
        // Zero counts as remaining, so the deadline day itself reads 剩余0天.
        if (leftDays >= 0) {
            e.setFormatValue(ResManager.loadKDString("剩余%s天", "DynamicCalcColumn_0", "sihc-soecadm-formplugin", leftDays));
        } else {
            e.setFormatValue(ResManager.loadKDString("超期%s天", "DynamicCalcColumn_1", "sihc-soecadm-formplugin", -leftDays));
        }
    }
}
