/*
 * Plain holder for one affair's registration, employee, affairs type, organization, position and
 * job ids. AppRemAffairsService.saveBills copies these onto a new affairs bill.
 */
package kd.sihc.soecadm.business.domain.personnelaffairs.dto;

/**
 * 任免人事事务：任免登记提交后为拟任全职主任职生成的调动事务
 */
public class AppRemAffairs {

    /**
     * Written to the bill's appremregid field.
     */
    private Long appRemRegId;

    private Long employeeId;

    private String affairsType;

    /**
     * adminOrgId, positionId and jobId go to the bill's adminorg, position and job fields.
     */
    private Long adminOrgId;

    private Long positionId;

    private Long jobId;

    public Long getAppRemRegId() {
        return appRemRegId;
    }

    public void setAppRemRegId(Long appRemRegId) {
        this.appRemRegId = appRemRegId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public String getAffairsType() {
        return affairsType;
    }

    public void setAffairsType(String affairsType) {
        this.affairsType = affairsType;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getPositionId() {
        return positionId;
    }

    public void setPositionId(Long positionId) {
        this.positionId = positionId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }
}
