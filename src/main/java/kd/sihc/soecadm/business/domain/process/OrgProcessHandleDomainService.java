/*
 * Finds the ongoing organization processes on the administrative organizations where employees
 * hold valid positions, and turns them into reminder text. The map values from
 * getOrgProcessWithEmployees are lists that getOrgProcessDTOs accepts, and getOrgProcessDetail
 * joins the resulting DTOs into text. The array overload builds the same text from process data
 * recorded on a bill. getOrgProcessRule reads which reminder rule applies.
 */
package kd.sihc.soecadm.business.domain.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soecadm.business.helper.args.OrgProcessDTO;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;

/**
 * 组织流程处理：人员任职的行政组织正在进行的组织调整流程，用于任免提醒
 */
public class OrgProcessHandleDomainService {

    private static final HRBaseServiceHelper ORG_PROCESS_HELPER = new HRBaseServiceHelper("soecadm_orgprocess");

    /**
     * 组织流程状态：进行中
     */
    private static final String PROCESS_STATUS_ONGOING = "1";

    /**
     * 人员任职的行政组织上进行中的组织流程
     *
     * @param employeeIds 员工id
     * @return 员工id -> 组织流程（List&lt;DynamicObject&gt;），没有组织流程的人员不在其中
     */
    public Map<Long, Object> getOrgProcessWithEmployees(List<Long> employeeIds) {
        Map<Long, Object> result = new HashMap<>(employeeIds.size());
        for (Long employeeId : employeeIds) {
            Set<Long> adminOrgIds = new HashSet<>();
            // Each employee triggers its own relation lookup and process query, so cost grows with
            // the number of employees.
            for (DynamicObject empPosOrgRel : AppRemHRPIService.getValidBusinessStatusEmpOrgRel(employeeId)) {
                // A set collapses several positions in the same organization into one id.
                adminOrgIds.add(empPosOrgRel.getLong("adminorg.id"));
            }
            // Employees with no valid relation are left out of the map rather than mapped to an
            // empty list.
            if (adminOrgIds.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("adminorg", "in", adminOrgIds);
            filter.and(new QFilter("status", "=", PROCESS_STATUS_ONGOING));
            DynamicObject[] processes = ORG_PROCESS_HELPER.loadDynamicObjectArray(new QFilter[]{filter});
            if (processes.length > 0) {
                List<DynamicObject> processList = new ArrayList<>(processes.length);
                for (DynamicObject process : processes) {
                    processList.add(process);
                }
                // Values are typed as Object, so callers must cast them back to
                // List<DynamicObject>.
                result.put(employeeId, processList);
            }
        }
        return result;
    }

    /**
     * 组织流程转为提醒数据
     *
     * @param orgProcesses 组织流程
     * @return 提醒数据
     */
    public List<OrgProcessDTO> getOrgProcessDTOs(List<DynamicObject> orgProcesses) {
        List<OrgProcessDTO> orgProcessDTOs = new ArrayList<>(orgProcesses.size());
        for (DynamicObject orgProcess : orgProcesses) {
            OrgProcessDTO orgProcessDTO = new OrgProcessDTO();
            orgProcessDTO.setAdminOrgName(orgProcess.getString("adminorg.name"));
            orgProcessDTO.setProcessName(orgProcess.getString("name"));
            orgProcessDTOs.add(orgProcessDTO);
        }
        return orgProcessDTOs;
    }

    /**
     * 组织流程提醒内容
     *
     * @param orgProcessDTOs 提醒数据
     * @return 提醒内容
     */
    public String getOrgProcessDetail(List<OrgProcessDTO> orgProcessDTOs) {
        // Items are joined with the full-width "；", and an empty list gives an empty string.
        StringJoiner detail = new StringJoiner("；");
        for (OrgProcessDTO orgProcessDTO : orgProcessDTOs) {
            // Example: organization "Finance" with process "Merger" gives
            // “Finance”正在进行组织流程“Merger”.
            detail.add(String.format(ResManager.loadKDString("“%1$s”正在进行组织流程“%2$s”", "OrgProcessHandleDomainService_0", "sihc-soecadm-business", new Object[0]),
                    orgProcessDTO.getAdminOrgName(), orgProcessDTO.getProcessName()));
        }
        return detail.toString();
    }

    /**
     * 单据上记录的组织流程的提醒内容
     *
     * @param orgProcessData 单据上记录的组织流程数据
     * @return 提醒内容
     */
    public String getOrgProcessDetail(DynamicObject[] orgProcessData) {
        List<OrgProcessDTO> orgProcessDTOs = new ArrayList<>(orgProcessData.length);
        for (DynamicObject data : orgProcessData) {
            OrgProcessDTO orgProcessDTO = new OrgProcessDTO();
            orgProcessDTO.setAdminOrgName(data.getString("adminorg.name"));
            // Bill data keeps the process name in processname rather than name, so this overload
            // builds its own DTOs before reusing the list version.
            orgProcessDTO.setProcessName(data.getString("processname"));
            orgProcessDTOs.add(orgProcessDTO);
        }
        return getOrgProcessDetail(orgProcessDTOs);
    }

    /**
     * 组织流程提醒规则：1 仅选人时提醒；2 选人时提醒，并按单据上记录的组织流程提醒
     *
     * @param isMotion 是否动议准备（否则为任免登记）
     * @return 规则，未配置时为1
     */
    public String getOrgProcessRule(boolean isMotion) {
        Object rule = ServiceFactory.getService(OutParamConfigService.class)
                .getConfigParamVal(isMotion ? "motionorgprocessrule" : "appremorgprocessrule");
        // A missing configuration value falls back to rule "1"; any other value is returned in
        // string form.
        return rule == null ? "1" : rule.toString();
    }
}
