/*
 * Splits a person's position-information entries into appointment and removal rows by the group of
 * each row's appointment type. It also fills an entry grid on an input page with one row per
 * activity bill. The split builds a new collection of the same row type and adds matching rows to
 * it, so a row whose type is missing or in another group appears in neither result.
 */
package kd.sihc.soecadm.business.application.service.activity;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;

/**
 * 活动单据应用服务：把人员任职信息分录拆分为任职行和免职行；录入页面按活动单据新增分录行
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

    /**
     * 在分录中按给定顺序为每张活动单据新增一行（单据主键、姓名、工号），不存在的单据跳过
     *
     * @param model 录入页面的模型
     * @param billHelper 活动单据
     * @param billIds 活动单据主键
     * @param entryKey 分录
     * @param idField 分录上记录单据主键的字段
     */
    public void addBillRows(IDataModel model, HRBaseServiceHelper billHelper, List<Long> billIds, String entryKey, String idField) {
        // Rows follow billIds order, and a key with no bill is skipped without leaving a gap. For
        // ids [3, 9, 4] with 9 missing, rows are created for 3 and 4 only.
        for (Long billId : billIds) {
            DynamicObject bill = billHelper.loadSingle(billId);
            if (bill == null) {
                continue;
            }
            // createNewEntryRow returns the new row index, which each setValue call targets.
            int row = model.createNewEntryRow(entryKey);
            model.setValue(idField, billId, row);
            model.setValue("fullname", bill.getString("fullname"), row);
            model.setValue("fullnumber", bill.getString("fullnumber"), row);
        }
    }

    private DynamicObjectCollection getEntryByTypeGroup(DynamicObjectCollection perPositionEntity, Long typeGroupId) {
        DynamicObjectCollection result = new DynamicObjectCollection(perPositionEntity.getDynamicObjectType(), null);
        for (DynamicObject entry : perPositionEntity) {
            DynamicObject appointType = entry.getDynamicObject("appointtype");
            // Objects.equals compares the boxed group id with the constant by value: group 1010
            // selects appointment rows. A null appointment type is skipped.
            if (appointType != null && Objects.equals(typeGroupId, appointType.getLong("group.id"))) {
                result.add(entry);
            }
        }
        return result;
    }
}
