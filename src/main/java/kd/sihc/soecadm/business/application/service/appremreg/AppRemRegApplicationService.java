/*
 * Changes stored registration data through HRBaseServiceHelper. One method copies the
 * post-transfer position fields from a PositionInfo onto the registration and marks it moved; the
 * other deletes the appointment records that belong to a registration.
 */
package kd.sihc.soecadm.business.application.service.appremreg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.common.dto.appremreg.PositionInfo;
import kd.bos.orm.query.QFilter;

/**
 * 任免登记应用服务
 */
public class AppRemRegApplicationService {

    private static final HRBaseServiceHelper APPREMREG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    /**
     * 调动状态：已调动
     */
    private static final String MOVE_STATUS_MOVED = "B";

    /**
     * 确认调动：写入调动后的任职信息和实际调动日期，单据变为已调动
     *
     * @param positionInfo 调动后任职信息
     */
    public void updateAppRemMobInfo(PositionInfo positionInfo) {
        // The registration is loaded, changed in place and saved with updateOne, so fields not set
        // here keep their stored values.
        DynamicObject appRemReg = APPREMREG_HELPER.loadSingle(positionInfo.getAppRemRegId());
        appRemReg.set("mcompany", positionInfo.getCompany());
        appRemReg.set("morg", positionInfo.getOrg());
        appRemReg.set("mpostpattern", positionInfo.getPostPattern());
        appRemReg.set("mposition", positionInfo.getPosition());
        appRemReg.set("mjob", positionInfo.getJob());
        appRemReg.set("mjobgrade", positionInfo.getJobGrade());
        appRemReg.set("mjoblevel", positionInfo.getJobLevel());
        appRemReg.set("mcadrecategory", positionInfo.getCadreCategory());
        appRemReg.set("acttrandate", positionInfo.getActTranDate());
        // The move status is set together with the actual transfer date, so every registration
        // marked as moved also carries that date.
        appRemReg.set("movestatus", MOVE_STATUS_MOVED);
        APPREMREG_HELPER.updateOne(appRemReg);
    }

    /**
     * 删除任免登记下的任免
     *
     * @param appRemRegId 任免登记主键
     */
    public void deleteAppRemInfo(Long appRemRegId) {
        // Deletes every soecadm_apprem record whose appremregid matches; when none match, nothing
        // is removed.
        new HRBaseServiceHelper("soecadm_apprem").deleteByFilter(new QFilter[]{new QFilter("appremregid", "=", appRemRegId)});
    }
}
