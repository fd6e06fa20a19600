/*
 * Turns the person rows of a motion preparation into removal registration records in the
 * background. dispatchRuleTask checks the mapping code and hands pushDown to a thread pool, so the
 * caller returns before anything is saved. pushDown keeps the selected rows, groups them by
 * employee into one soecadm_appremreg record each, adds one removal row per person row, and saves
 * all records in one save operation.
 */
package kd.sihc.soecadm.business.task.motion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * 动议下推任务：免职动议提交后，按映射关系为每个免职人员生成一张任免登记
 */
public class MotionPushDownTask {

    /**
     * Created once and shared by every task run; used only to create empty registration records.
     */
    private static final HRBaseServiceHelper APPREMREG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    /**
     * 任免类别：免职
     */
    private static final String APPREM_TYPE_REMOVE = "2";

    /**
     * 在线程池中执行下推
     *
     * @param mapNum 映射关系编码，只处理动议到任免登记的免职映射
     * @param personRowIds 只下推这些免职人员行，为空时下推全部
     * @param motionPre 动议准备
     */
    public void dispatchRuleTask(String mapNum, List<Long> personRowIds, DynamicObject motionPre) {
        // Any other mapping code is ignored silently and nothing is queued.
        if (!MapNumEnum.REM_MOT_APPREM_MAP.getCode().equals(mapNum)) {
            return;
        }
        // Runs asynchronously, so motionPre and personRowIds are read later on the pool thread,
        // not at dispatch time.
        ThreadPools.executeOnce("MotionPushDownTask", () -> pushDown(personRowIds, motionPre));
    }

    /**
     * 免职人员行按员工归并，每个员工一张任免登记，每行一条拟免职信息
     */
    private void pushDown(List<Long> personRowIds, DynamicObject motionPre) {
        // Insertion order keeps records in the order each employee first appears, which fixes the
        // order they are saved in.
        Map<Long, DynamicObject> appRemRegByEmployee = new LinkedHashMap<>();
        // Fetched once per run from the cached factory and reused for every new record.
        AppRemPersonExternalService appRemPersonService = ServiceFactory.getService(AppRemPersonExternalService.class);
        for (DynamicObject personRow : motionPre.getDynamicObjectCollection("motionrentry")) {
            // A null list selects every row, while a non-null empty list selects none.
            if (personRowIds != null && !personRowIds.contains(personRow.getLong("id"))) {
                continue;
            }
            DynamicObject empPosRel = personRow.getDynamicObject("empposrel");
            // Rows without an employee-position relation are skipped and create no record.
            if (empPosRel == null) {
                continue;
            }
            DynamicObject employee = empPosRel.getDynamicObject("employee");
            // Keyed by the employee id read through the relation; two rows for the same employee,
            // for example on two positions, share one record and add two removal rows to it.
            DynamicObject appRemReg = appRemRegByEmployee.computeIfAbsent(empPosRel.getLong("employee.id"), employeeId -> {
                DynamicObject reg = APPREMREG_HELPER.generateEmptyDynamicObject();
                reg.set("motionpre", motionPre.getPkValue());
                reg.set("employee", employee);
                // The person record is resolved only when an employee object is present; otherwise
                // the field stays null.
                reg.set("appremper", employee == null ? null : appRemPersonService.saveOrUpdateByEmployee(employee));
                reg.set("appremtype", APPREM_TYPE_REMOVE);
                reg.set("org", motionPre.get("org"));
                return reg;
            });
            // One removal row per selected person row: position data comes from the relation, the
            // removal flags and reasons from the person row itself.
            DynamicObject remRow = appRemReg.getDynamicObjectCollection("rentryentity").addNew();
            remRow.set("rcompany", empPosRel.get("company"));
            remRow.set("rorg", empPosRel.get("adminorg"));
            remRow.set("rposition", empPosRel.get("position"));
            remRow.set("rjob", empPosRel.get("job"));
            remRow.set("rpostype", empPosRel.get("postype"));
            remRow.set("rempposorgrelid", empPosRel.getPkValue());
            remRow.set("isremjob", personRow.get("isremjob"));
            remRow.set("rappointtype", personRow.get("rappointtype"));
            remRow.set("rapptreasongroup", personRow.get("rapptreasongroup"));
        }
        // When no row was selected, no save operation is issued.
        if (appRemRegByEmployee.isEmpty()) {
            return;
        }
        List<DynamicObject> appRemRegs = new ArrayList<>(appRemRegByEmployee.values());
        // All records are saved together in one save operation with default options.
        OperationServiceHelper.executeOperate("save", "soecadm_appremreg", appRemRegs.toArray(new DynamicObject[0]),
                OperateOption.create());
    }
}
