/*
 * Mutable holder for the post-transfer position data of one registration record: ids of company,
 * org, job, position, grade, level and cadre category, the post pattern and the actual transfer
 * date. Every field starts null and is filled through setters; the class does no checks of its
 * own.
 */
package kd.sihc.soecadm.common.dto.appremreg;

import java.util.Date;

/**
 * 确认调动的调动后任职信息
 */
public class PositionInfo {

    /**
     * Key of the registration record this position data belongs to.
     */
    private Long appRemRegId;

    /**
     * Ids are boxed, so null means not set rather than 0.
     */
    private Long company;

    private Long org;

    /**
     * Held as text, unlike the id-valued fields around it.
     */
    private String postPattern;

    private Long job;

    private Long position;

    /**
     * The date is stored and returned as given, without a copy, so changes to that object show
     * here.
     */
    private Date actTranDate;

    private Long jobGrade;

    private Long jobLevel;

    private Long cadreCategory;

    public Long getAppRemRegId() {
        return appRemRegId;
    }

    public void setAppRemRegId(Long appRemRegId) {
        this.appRemRegId = appRemRegId;
    }

    public Long getCompany() {
        return company;
    }

    public void setCompany(Long company) {
        this.company = company;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getPostPattern() {
        return postPattern;
    }

    public void setPostPattern(String postPattern) {
        this.postPattern = postPattern;
    }

    public Long getJob() {
        return job;
    }

    public void setJob(Long job) {
        this.job = job;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public Date getActTranDate() {
        return actTranDate;
    }

    public void setActTranDate(Date actTranDate) {
        this.actTranDate = actTranDate;
    }

    public Long getJobGrade() {
        return jobGrade;
    }

    public void setJobGrade(Long jobGrade) {
        this.jobGrade = jobGrade;
    }

    public Long getJobLevel() {
        return jobLevel;
    }

    public void setJobLevel(Long jobLevel) {
        this.jobLevel = jobLevel;
    }

    public Long getCadreCategory() {
        return cadreCategory;
    }

    public void setCadreCategory(Long cadreCategory) {
        this.cadreCategory = cadreCategory;
    }
}
