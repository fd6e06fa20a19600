/*
 * Copies extension field values between two data objects, driven by property definitions from
 * hdtc_prop for one logical entity. Only definitions that are enabled and carry an isv value are
 * used. Callers fetch the definitions with getPropByEntityIdAndIsv and pass them to
 * assignExtFieldWithDynamicObjects.
 */
package kd.sihc.soecadm.business.domain.hdtc;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 扩展字段赋值：按逻辑实体的扩展属性定义，在两个数据对象之间复制扩展字段的值
 */
public class ExtFieldsAssignService {

    private final HRBaseServiceHelper propHelper = new HRBaseServiceHelper("hdtc_prop");

    /**
     * 逻辑实体上由开发商（isv）扩展、且已启用的属性定义
     *
     * @param logicEntityId 逻辑实体
     * @return 属性定义（propkey 属性名，fieldtype 字段类型）
     */
    public List<DynamicObject> getPropByEntityIdAndIsv(String logicEntityId) {
        QFilter filter = new QFilter("logicentity", "=", logicEntityId)
                .and("enable", "=", "1")
                .and("isv", "is not null", null);
        // Arrays.asList gives a fixed-size list, so adding or removing definitions from it throws
        // UnsupportedOperationException.
        return Arrays.asList(propHelper.loadDynamicObjectArray(new QFilter[]{filter}));
    }

    /**
     * 将源对象的扩展字段值赋给目标对象，两边都有的属性才赋值
     *
     * @param source   源对象
     * @param target   目标对象
     * @param propList 属性定义
     */
    public void assignExtFieldWithDynamicObjects(DynamicObject source, DynamicObject target, List<DynamicObject> propList) {
        for (DynamicObject prop : propList) {
            String propKey = prop.getString("propkey");
            // A key missing on either object is skipped instead of failing, and later definitions
            // still apply.
            if (source.containsProperty(propKey) && target.containsProperty(propKey)) {
                target.set(propKey, source.get(propKey));
            }
        }
    }
}
