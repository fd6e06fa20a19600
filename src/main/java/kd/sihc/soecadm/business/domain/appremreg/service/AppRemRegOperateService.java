/*
 * Operations on a soecadm_appremreg registration around saving and submitting. mainSubmitCheck,
 * perCrossValidate and flowCheck return true only after showing a notification on the view, so
 * true means the check failed and the user was already told. mapRelHandle writes soecadm_apprem
 * rows from the bill's entries, and setAppRemPer resolves the person reference. motionPreHandler
 * and generateAppRemAffairs carry status and transfer data onward. The methods share no state
 * beyond two entity helpers.
 */
package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.domain.personnelaffairs.dto.AppRemAffairs;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.appremreg.AppRemStatusEnum;

/**
 * 任免登记操作服务：提交前校验、任免的生成、流程校验和提交后的处理
 */
public class AppRemRegOperateService {

    private static final HRBaseServiceHelper APPREMREG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    private static final HRBaseServiceHelper APPREM_HELPER = new HRBaseServiceHelper("soecadm_apprem");

    /**
     * 保存时设置待任免人员：内部人员（来源0）取员工的任免人员，外部人员取单据已有的外部任免人员（无则新建）并按姓名更新
     *
     * @param appRemReg 任免登记
     */
    public void setAppRemPer(DynamicObject appRemReg) {
        AppRemPersonExternalService appRemPersonService = ServiceFactory.getService(AppRemPersonExternalService.class);
        // persource 0 marks an internal person, whose employee drives the saved person. Any other
        // source passes the existing appremper reference and outpername, so an outer person is
        // saved or updated.
        Long appRemPerId = "0".equals(appRemReg.getString("persource"))
                ? appRemPersonService.saveOrUpdateByEmployee(appRemReg.getDynamicObject("employee"))
                : appRemPersonService.saveOrUpdateOuter(appRemReg.getDynamicObject("appremper"), appRemReg.getString("outpername"));
        // The external service returns only an id, so the full person is reloaded from
        // soecs_appremperson before it is set as the reference.
        appRemReg.set("appremper", new HRBaseServiceHelper("soecs_appremperson").loadSingle(appRemPerId));
    }

    /**
     * 按映射关系由任免登记生成任免：任职映射（APPT_MAP）每个拟任职行一条任职（1），免职映射（REM_MAP）每个拟免职行一条免职（2）
     *
     * @param appRemReg 任免登记
     * @param mapNum 映射关系编码
     */
    public void mapRelHandle(DynamicObject appRemReg, String mapNum) {
        // Any mapNum other than the APPT_MAP code is handled as removal.
        boolean isAppoint = MapNumEnum.APPT_MAP.getCode().equals(mapNum);
        // The prefix picks both the entry (aentryentity or rentryentity) and its row fields, for
        // example aorg or rorg.
        String prefix = isAppoint ? "a" : "r";
        for (DynamicObject entry : appRemReg.getDynamicObjectCollection(prefix + "entryentity")) {
            // One new record is created per entry row, so an empty entry saves nothing.
            DynamicObject appRem = APPREM_HELPER.generateEmptyDynamicObject();
            appRem.set("appremregid", appRemReg.getLong("id"));
            // Type 1 is appointment and 2 is removal. The person, employee and affairs type are
            // copied from the bill header onto every record.
            appRem.set("appremtype", isAppoint ? "1" : "2");
            appRem.set("appremper", appRemReg.get("appremper"));
            appRem.set("employee", appRemReg.get("employee"));
            appRem.set("adminorg", entry.get(prefix + "org"));
            appRem.set("position", entry.get(prefix + "position"));
            appRem.set("job", entry.get(prefix + "job"));
            appRem.set("postype", entry.get(prefix + "postype"));
            appRem.set("appointtype", entry.get(prefix + "appointtype"));
            appRem.set("affairstype", appRemReg.getString("affairstype"));
            APPREM_HELPER.saveOne(appRem);
        }
    }

    /**
     * 流程校验：任免登记须生成任免，且每个任免都匹配到流程方案
     *
     * @param billId 任免登记主键
     * @param appRemInfos 任免
     * @param view 当前页面
     * @return 校验不通过（已提示）时为true
     */
    public boolean flowCheck(long billId, DynamicObject[] appRemInfos, IFormView view) {
        // An empty array means no appointment or removal records exist for the bill, so submitting
        // is refused with a tip.
        if (appRemInfos.length == 0) {
            view.showTipNotification(ResManager.loadKDString("任免登记没有拟任职或拟免职信息，无法提交。", "AppRemRegOperateService_0", "sihc-soecadm-business", new Object[0]));
            return true;
        }
        WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
        for (DynamicObject appRemInfo : appRemInfos) {
            Map<String, Object> scheme = workFlowExternalService.getActivitySchemeFromWorkflowWithCache(appRemInfo, "id");
            // The scheme map must carry a Boolean success value. The first record without a
            // matching scheme stops the loop with an error notification.
            if (!(Boolean) scheme.get("success")) {
                view.showErrorNotification(ResManager.loadKDString("未匹配到任免流程，请联系管理员配置流程方案。", "AppRemRegOperateService_1", "sihc-soecadm-business", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * 提交后的动议准备处理：任免登记来自动议准备时，动议准备随任免登记进入任免中
     *
     * @param appRemReg 任免登记
     */
    public void motionPreHandler(DynamicObject appRemReg) {
        // Only bills linked to a motionpre are touched. The linked record takes the bill's current
        // appremstatus.
        DynamicObject motionPre = appRemReg.getDynamicObject("motionpre");
        if (motionPre == null) {
            return;
        }
        motionPre.set("appremstatus", appRemReg.getString("appremstatus"));
        new HRBaseServiceHelper("soecadm_motionpre").updateOne(motionPre);
    }

    /**
     * 由任免登记生成人事事务：涉及人事事务（事务类型不为0）时，每个拟任全职主任职行一条调动事务
     *
     * @param appRemReg 任免登记
     * @return 人事事务
     */
    public List<AppRemAffairs> generateAppRemAffairs(DynamicObject appRemReg) {
        List<AppRemAffairs> appRemAffairsList = new ArrayList<>(1);
        String affairsType = appRemReg.getString("affairstype");
        // An empty or 0 affairs type returns the empty list. For example, affairstype 2 with three
        // appointment rows, one of them with isamainpost 1, yields one affair.
        if (affairsType.isEmpty() || "0".equals(affairsType)) {
            return appRemAffairsList;
        }
        for (DynamicObject entry : appRemReg.getDynamicObjectCollection("aentryentity")) {
            // Only rows flagged isamainpost 1 produce an affair; other rows are skipped.
            if (!"1".equals(entry.getString("isamainpost"))) {
                continue;
            }
            AppRemAffairs appRemAffairs = new AppRemAffairs();
            appRemAffairs.setAppRemRegId(appRemReg.getLong("id"));
            appRemAffairs.setEmployeeId(appRemReg.getLong("employee.id"));
            appRemAffairs.setAffairsType(affairsType);
            // The organization, position and job ids come from the row through refId, which gives
            // null when a reference is empty.
            appRemAffairs.setAdminOrgId(refId(entry, "aorg"));
            appRemAffairs.setPositionId(refId(entry, "aposition"));
            appRemAffairs.setJobId(refId(entry, "ajob"));
            appRemAffairsList.add(appRemAffairs);
        }
        return appRemAffairsList;
    }

    /**
     * Reads the id of a reference field on an entry row, or null when the field holds no object.
     */
    private static Long refId(DynamicObject entry, String field) {
        DynamicObject ref = entry.getDynamicObject(field);
        return ref == null ? null : ref.getLong("id");
    }

    /**
     * 提交前校验：任免类型必录；任职时拟任职行须有行政组织和岗位（或职务），干部管理权必录；免职时须有拟免职行
     *
     * @param appRemReg 任免登记
     * @param view 当前页面
     * @return 校验不通过（已提示）时为true
     */
    public boolean mainSubmitCheck(DynamicObject appRemReg, IFormView view) {
        // The checks run in a fixed order, and only the first one that fails is reported.
        String appRemType = appRemReg.getString("appremtype");
        String message = null;
        if (appRemType.isEmpty()) {
            message = ResManager.loadKDString("请选择“任免类型”。", "AppRemRegOperateService_2", "sihc-soecadm-business", new Object[0]);
        } else if (!"2".equals(appRemType) && !isAppointEntryComplete(appRemReg)) {
            message = ResManager.loadKDString("请完整填写拟任职信息的“任职组织”和“岗位/职务”。", "AppRemRegOperateService_3", "sihc-soecadm-business", new Object[0]);
        } else if (!"2".equals(appRemType) && appRemReg.getString("isacrpersonnel").isEmpty()) {
            message = ResManager.loadKDString("请选择“干部管理权”。", "AppRemRegOperateService_4", "sihc-soecadm-business", new Object[0]);
        } else if (!"1".equals(appRemType) && appRemReg.getDynamicObjectCollection("rentryentity").isEmpty()) {
            message = ResManager.loadKDString("请填写拟免职信息。", "AppRemRegOperateService_5", "sihc-soecadm-business", new Object[0]);
        }
        if (message != null) {
            view.showTipNotification(message);
            return true;
        }
        return false;
    }

    private static boolean isAppointEntryComplete(DynamicObject appRemReg) {
        // Having no appointment rows counts as incomplete.
        if (appRemReg.getDynamicObjectCollection("aentryentity").isEmpty()) {
            return false;
        }
        for (DynamicObject entry : appRemReg.getDynamicObjectCollection("aentryentity")) {
            // && binds tighter than ||, so a row fails when aorg is missing, or when aposition and
            // ajob are both missing. Either position or job is enough.
            if (entry.get("aorg") == null || entry.get("aposition") == null && entry.get("ajob") == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 任职资格的交叉校验：同一人员不能同时有另一张任免中的任免登记
     *
     * @param appRemReg 任免登记
     * @param view 当前页面
     * @return 校验不通过（已提示）时为true
     */
    public boolean perCrossValidate(DynamicObject appRemReg, IFormView view) {
        // A bill without an employee skips this check and passes.
        DynamicObject employee = appRemReg.getDynamicObject("employee");
        if (employee == null) {
            return false;
        }
        // Looks for another registration of the same employee in APPREM_ONGOING status. Excluding
        // the bill's own id lets a bill that is itself ongoing pass.
        QFilter filter = new QFilter("employee", "=", employee.getLong("id"));
        filter.and(new QFilter("appremstatus", "=", AppRemStatusEnum.APPREM_ONGOING.getKey()));
        filter.and(new QFilter("id", "!=", appRemReg.getLong("id")));
        if (APPREMREG_HELPER.isExists(filter)) {
            // The localized template is filled with the employee's name through String.format.
            view.showErrorNotification(String.format(ResManager.loadKDString("“%s”已有任免中的任免登记，不能重复发起。", "AppRemRegOperateService_6", "sihc-soecadm-business", new Object[0]),
                    employee.getString("name")));
            return true;
        }
        return false;
    }
}
