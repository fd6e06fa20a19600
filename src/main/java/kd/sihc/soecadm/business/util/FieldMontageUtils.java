/*
 * Builds display text from the names of objects referenced on entry rows. getObjsNames joins one
 * reference field across rows, skipping empty ones. getAdminOrgNamesAndPJNames joins one text per
 * motion card, each made by getAdminOrgNameAndPJName, which picks the object field matching the
 * card's type and puts the admin org name in front.
 */
package kd.sihc.soecadm.business.util;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.common.enums.appremreg.MotionTypeEnum;

/**
 * 字段拼接工具：把分录行引用对象的名称拼成显示文本
 */
public final class FieldMontageUtils {

    /**
     * 行政组织与动议对象之间的分隔符
     */
    private static final String ORG_SEPARATOR = "-";

    /**
     * 多行之间的分隔符
     */
    private static final String ROW_SEPARATOR = "，";

    private FieldMontageUtils() {
    }

    /**
     * 分录各行引用字段的名称，按分隔符拼接；字段为空的行跳过
     *
     * @param rows 分录行
     * @param field 引用字段
     * @param separator 分隔符
     * @return 拼接的名称
     */
    public static String getObjsNames(DynamicObjectCollection rows, String field, String separator) {
        // An empty collection, or rows that all lack the field, give an empty string.
        StringJoiner names = new StringJoiner(separator);
        for (DynamicObject row : rows) {
            DynamicObject obj = row.getDynamicObject(field);
            if (obj != null) {
                names.add(obj.getString("name"));
            }
        }
        return names.toString();
    }

    /**
     * 动议卡片各行的“行政组织-动议对象”名称，例如“总部-财务总监，华南分部-销售经理”
     *
     * @param cardRows 动议卡片行
     * @param prefix 卡片字段前缀（会议卡片为 m）
     * @return 拼接的名称
     */
    public static String getAdminOrgNamesAndPJNames(DynamicObjectCollection cardRows, String prefix) {
        // Every card adds an entry even when it is empty, so a card with no object leaves doubled
        // separators, e.g. "A-B，，C-D".
        StringJoiner names = new StringJoiner(ROW_SEPARATOR);
        for (DynamicObject cardRow : cardRows) {
            names.add(getAdminOrgNameAndPJName(cardRow, prefix));
        }
        return names.toString();
    }

    /**
     * 一张动议卡片的“行政组织-动议对象”名称，没有行政组织时只有动议对象名称
     *
     * @param cardRow 动议卡片
     * @param prefix 卡片字段前缀（会议卡片为 m）
     * @return 名称
     */
    public static String getAdminOrgNameAndPJName(DynamicObject cardRow, String prefix) {
        String pjName = "";
        String motionType = cardRow.getString(prefix + "motiontypemode");
        // Every type's field is read, but only the one whose key equals motiontypemode supplies
        // the name; with type "1", the object in prefix + "position" is used.
        for (MotionTypeEnum type : MotionTypeEnum.values()) {
            DynamicObject pj = cardRow.getDynamicObject(prefix + type.getField());
            // If the matching field is empty, or no type matches, pjName stays empty.
            if (type.getKey().equals(motionType) && pj != null) {
                pjName = pj.getString("name");
            }
        }
        DynamicObject adminOrg = cardRow.getDynamicObject(prefix + "adminorg");
        // No admin org or no object name returns pjName alone, which may be empty even when an org
        // exists; otherwise "HQ" and "CFO" give "HQ-CFO".
        return adminOrg == null || HRStringUtils.isEmpty(pjName) ? pjName : adminOrg.getString("name") + ORG_SEPARATOR + pjName;
    }
}
