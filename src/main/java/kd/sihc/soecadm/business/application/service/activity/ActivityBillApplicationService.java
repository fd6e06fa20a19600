package kd.sihc.soecadm.business.application.service.activity;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;

/**
 * 活动单据应用服务：把人员任职信息分录拆分为任职行和免职行
 */
public class ActivityBillApplicationService implements ActivityBillCommConstants {

    /**
     * 任职行：任免类型属于任职分组的分录行
     *
     * @param perPositionEntity 人员任职信息分录
     * @return 任职行
     */
    public DynamicObjectCollection getAppEntryEntity(DynamicObjectCollection perPositionEntity) {
        return getEntryByTypeGroup(perPositionEntity, TYPE_ID_APPOINT);
    }

    /**
     * 免职行：任免类型属于免职分组的分录行
     *
     * @param perPositionEntity 人员任职信息分录
     * @return 免职行
     */
    public DynamicObjectCollection getRemEntryEntity(DynamicObjectCollection perPositionEntity) {
        return getEntryByTypeGroup(perPositionEntity, TYPE_ID_REMOVE);
    }

    private DynamicObjectCollection getEntryByTypeGroup(DynamicObjectCollection perPositionEntity, Long typeGroupId) {
        DynamicObjectCollection result = new DynamicObjectCollection(perPositionEntity.getDynamicObjectType(), null);
        for (DynamicObject entry : perPositionEntity) {
            DynamicObject appointType = entry.getDynamicObject("appointtype");
            if (appointType != null && Objects.equals(typeGroupId, appointType.getLong("group.id"))) {
                result.add(entry);
            }
        }
        return result;
    }
}
