// Stand-in for the sibling app's business-change utility: fields set by code don't count as user changes.
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class FormBizChangeUtils {
    private FormBizChangeUtils() {
    }

    /** Clears the business-change mark of the fields, so closing asks nothing because of them. */
    public static void setBizChanged(DynamicObject dataEntity, String[] fields) {
        for (String field : fields) {
            DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(field);
            if (property != null) {
                dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }
    }
}
