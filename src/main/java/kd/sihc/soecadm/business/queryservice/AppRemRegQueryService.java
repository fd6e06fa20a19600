package kd.sihc.soecadm.business.queryservice;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.enums.appremreg.AppRemStatusEnum;

/**
 * 任免登记查询服务
 */
public class AppRemRegQueryService {

    private static final HRBaseServiceHelper APPREMREG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    private static final HRBaseServiceHelper APPREM_HELPER = new HRBaseServiceHelper("soecadm_apprem");

    /**
     * 按主键加载任免登记（含分录）
     *
     * @param appRemRegId 任免登记主键
     * @return 任免登记
     */
    public DynamicObject getAppRemReg(Long appRemRegId) {
        return APPREMREG_HELPER.loadSingle(appRemRegId);
    }

    /**
     * 按主键加载任免登记信息
     *
     * @param appRemRegId 任免登记主键
     * @return 任免登记，不存在时为 null
     */
    public DynamicObject getAppRemRegInfo(Long appRemRegId) {
        return getAppRemReg(appRemRegId);
    }

    /**
     * 按字段查询任免登记
     *
     * @param appRemRegId 任免登记主键
     * @param fields 字段
     * @return 任免登记，不存在时为 null
     */
    public DynamicObject getAppRemRegInfo(Long appRemRegId, String fields) {
        return APPREMREG_HELPER.queryOne(fields, appRemRegId);
    }

    /**
     * 任免登记是否已终止
     *
     * @param appRemRegId 任免登记主键
     * @return 任免状态为已终止时为 true
     */
    public boolean isAppRemRegTerminate(Long appRemRegId) {
        DynamicObject appRemReg = APPREMREG_HELPER.queryOne("appremstatus", appRemRegId);
        return appRemReg != null && AppRemStatusEnum.APPREM_STOP.getKey().equals(appRemReg.getString("appremstatus"));
    }

    /**
     * 任免登记来源的动议准备
     *
     * @param appRemRegId 任免登记主键
     * @return 动议准备主键，没有时为 0
     */
    public Long getMotionPreId(Long appRemRegId) {
        DynamicObject appRemReg = APPREMREG_HELPER.queryOne("motionpre", appRemRegId);
        return appRemReg == null ? 0L : appRemReg.getLong("motionpre.id");
    }

    /**
     * 任免登记下的任免
     *
     * @param appRemRegId 任免登记主键
     * @return 任免
     */
    public DynamicObject[] getAppRemInfos(Long appRemRegId) {
        return getAppRemInfos(Collections.singletonList(appRemRegId));
    }

    /**
     * 多个任免登记下的任免
     *
     * @param appRemRegIds 任免登记主键
     * @return 任免
     */
    public DynamicObject[] getAppRemInfos(List<Long> appRemRegIds) {
        return APPREM_HELPER.query("id,appremregid,appremtype,appremper,appremstatus",
                new QFilter[]{new QFilter("appremregid", "in", appRemRegIds)}, "id");
    }

    /**
     * 任免登记下的任免
     *
     * @param appRemRegId 任免登记主键
     * @return 任免
     */
    public DynamicObject[] getAppInfos(Long appRemRegId) {
        return getAppRemInfos(appRemRegId);
    }

    /**
     * 查询任免
     *
     * @param appRemId 任免主键
     * @return 任免，不存在时为 null
     */
    public DynamicObject getAppRemInfo(Long appRemId) {
        return APPREM_HELPER.queryOne("id,appremregid,appremtype,appremper,appremstatus", appRemId);
    }

    /**
     * 按主键批量查询任免登记的指定字段
     *
     * @param appRemRegIds 任免登记主键
     * @param properties 字段（逗号分隔），主键 id 总会带上
     * @return 任免登记
     */
    public DynamicObject[] getAppRemRegInfos(List<Long> appRemRegIds, String properties) {
        return APPREMREG_HELPER.queryOriginalArray("id," + properties, new QFilter[]{new QFilter("id", "in", appRemRegIds)});
    }

    /**
     * 任免人员的全部任免主键（该人员各任免登记下的任免）
     *
     * @param appRemPerId 任免人员主键
     * @return 任免主键
     */
    public List<Long> getAllRecPerRemId(Long appRemPerId) {
        List<Long> appRemRegIds = APPREMREG_HELPER.queryOriginalCollection("id", new QFilter[]{new QFilter("appremper", "=", appRemPerId)})
                .stream().map(appRemReg -> appRemReg.getLong("id")).collect(Collectors.toList());
        return APPREM_HELPER.queryOriginalCollection("id", new QFilter[]{new QFilter("appremregid", "in", appRemRegIds)})
                .stream().map(appRem -> appRem.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 任免登记中全职主任职的实际生效日期
     *
     * @param appRemReg 任免登记
     * @return 实际生效日期，没有时为 null
     */
    public Date getAppRemRegMainPostEffectiveDate(DynamicObject appRemReg) {
        Date effectiveDate = null;
        for (DynamicObject entry : appRemReg.getDynamicObjectCollection("aentryentity")) {
            if ("1".equals(entry.getString("isamainpost")) && AppRemRegConstants.INT_ONETHOONE.equals(entry.getLong("apostype.id"))
                    && entry.getDate("aacteffdate") != null) {
                effectiveDate = entry.getDate("aacteffdate");
            }
        }
        return effectiveDate;
    }

    /**
     * 不涉及人事事务（事务类型为0）的任免：这类任免不随人事事务调动，免去主任职后须另行安排
     *
     * @param appRemIds 任免主键
     * @return 其中事务类型为0的任免主键
     */
    public List<Long> getAffairstypeByAppremIds(List<Long> appRemIds) {
        return APPREM_HELPER.queryOriginalCollection("id", new QFilter[]{new QFilter("id", "in", appRemIds),
                new QFilter("affairstype", "=", "0")}).stream().map(appRem -> appRem.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 任免登记的任免类型（0 任免，1 任职，2 免职）
     *
     * @param appRemRegId 任免登记主键
     * @return 任免登记（含 appremtype），不存在时为 null
     */
    public DynamicObject queryAppointTypeByAppremRegId(long appRemRegId) {
        return APPREMREG_HELPER.queryOriginalOne("id,appremtype", appRemRegId);
    }

    /**
     * 任免登记下免去全职主任职的任免
     *
     * @param appRemRegId 任免登记主键
     * @return 任免，不存在时为 null
     */
    public DynamicObject queryAppremByIds(long appRemRegId) {
        return APPREM_HELPER.queryOriginalOne("id,appremregid,appremtype,ismainpost,postype",
                new QFilter[]{new QFilter("appremregid", "=", appRemRegId), new QFilter("appremtype", "=", "2"),
                        new QFilter("ismainpost", "=", "1"), new QFilter("postype", "=", AppRemAffairsConstants.POSTYPE_FULLTIME_ID)});
    }
}
