/*
 * Before any operation on the open bill, it sets "skipCheckDataPermission" when the bill has no
 * auth org.
 */
package kd.sihc.soecadm.formplugin.web.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;

/**
 * 活动单据通用权限校验插件
 */
public final class ActivityBillCommonPermEdit extends HRCoreBaseBillEdit implements ActivityBillCommConstants {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("authentry");
        // The bill counts as having no auth org when authentry is null, empty, or its first row
        // has an empty authorg. For example, a bill with one authentry row and a blank authorg
        // skips the check.
        if (entryEntity == null || entryEntity.size() == 0 || HRObjectUtils.isEmpty(entryEntity.get(0).get("authorg"))) {
            formOperate.getOption().setVariableValue("skipCheckDataPermission",String.valueOf(true));
        }
    }
}
