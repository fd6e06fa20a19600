/*
 * Clears the business-changed mark of named fields on a data entity, so values written by code are
 * not treated as user edits when the page closes.
 */
package kd.sihc.soecadm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 表单业务变更工具：代码赋值的字段不算作用户修改
 */
public final class FormBizChangeUtils {

    private FormBizChangeUtils() {
    }

    /**
     * 清除字段的业务变更标识，关闭页面时不因该字段提示“是否放弃修改”
     *
     * @param dataEntity 数据
     * @param fields 字段
     */
    public static void setBizChanged(DynamicObject dataEntity, String... fields) {
        for (String field : fields) {
            // Names the entity type does not have are skipped; the mark is cleared by the
            // property's ordinal in the entity state.
            DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(field);
            if (property != null) {
                dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }
    }
}
