/*
 * Plain holder pairing an administrative organization's name with the name of a process running on
 * it; it has no behaviour beyond its getters and setters.
 */
package kd.sdk.sihc.soecadm.business.helper.args;

/**
 * 组织流程：人员所在行政组织正在进行的组织调整流程
 */
public class OrgProcessDTO {

    private String adminOrgName;

    private String processName;

    public String getAdminOrgName() {
        return adminOrgName;
    }

    public void setAdminOrgName(String adminOrgName) {
        this.adminOrgName = adminOrgName;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
}
