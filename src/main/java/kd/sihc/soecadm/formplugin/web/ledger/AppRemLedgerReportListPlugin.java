/*
 * Builds the appointment and removal ledger report as one joined DataSet. query first loads the
 * outer appointment records, filtered by status, the user's permitted organisations, the chosen
 * organisations and a creation-time range. Their ids drive the lookups for person details,
 * publicity start dates, decision meeting times and the inner appointment records. The ids of
 * those appointment records then drive the pending-handling and uploaded-material lookups. Each
 * group is left-joined onto its parent set, and the two parents are joined on appremregid. Any
 * header filters and the createtime descending order are applied last. Every id list is read from
 * a copy of a set, so the original set can still be joined afterwards.
 */
package kd.sihc.soecadm.formplugin.web.ledger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soecadm.formplugin.web.ledger.function.AppRemMapFunction;
import kd.sihc.soecadm.formplugin.web.ledger.function.AppRemRegMapFunction;
import kd.sihc.soecadm.formplugin.web.ledger.function.PersonMapFunction;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 任免台帐查询
 */
public final class AppRemLedgerReportListPlugin extends AbstractReportListDataPlugin {

    /**
     * 任免
     */
    private static final HRBaseServiceHelper APPREMREG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");
    /**
     * 任免信息
     */
    private static final HRBaseServiceHelper APPREM_HELPER = new HRBaseServiceHelper("soecadm_apprem");
    /**
     * 任免人员
     */
    private static final HRBaseServiceHelper APPREMPER_HELPER = new HRBaseServiceHelper("soecs_appremperson");
    /**
     * 决议
     */
    private static final HRBaseServiceHelper DISCDECI_HELPER = new HRBaseServiceHelper("soecadm_discdeci");
    /**
     * 公示人员
     */
    private static final HRBaseServiceHelper PUBPER_HELPER = new HRBaseServiceHelper("soecadm_pubper");
    /**
     * 公示批次
     */
    private static final HRBaseServiceHelper PUBBAT_HELPER = new HRBaseServiceHelper("soecadm_pubbat");
    /**
     * 待办理信息
     */
    private static final HRBaseServiceHelper WAITDISP_HELPER = new HRBaseServiceHelper("soecadm_waitdisp");
    /**
     * 待办理批次
     */
    private static final HRBaseServiceHelper DISPBATCH_HELPER = new HRBaseServiceHelper("soecadm_dispbatch");
    /**
     * 上传材料
     */
    private static final HRBaseServiceHelper APPREMCOLL_HELPER = new HRBaseServiceHelper("soecadm_appremcoll");
    /**
     * 人员
     */
    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");
    /**
     * 学历经历
     */
    private static final HRBaseServiceHelper PEREDUEXP_HELPER = new HRBaseServiceHelper("hrpi_pereduexp");
    /**
     * 个人区域信息
     */
    private static final HRBaseServiceHelper PERREGION_HELPER = new HRBaseServiceHelper("hrpi_perregion");
    /**
     * 干部档案
     */
    private static final HRBaseServiceHelper CADREFILE_HELPER = new HRBaseServiceHelper("soebs_cadrefile");

    /**
     * Columns taken from the appointment side in the final join of collectSetHandle. The last four
     * only exist there because collectAppRemSetHandle first joins them in from the
     * pending-handling set.
     */
    private static final String[] appRemJoinFields =
        {"appremregid", "postype", "cadrecategory", "appointtype", "effectdate", "probtionperiod", "dispbatchnumber", "apositionname", "rpositionname"};

    /**
     * Columns copied from the pending-handling set onto each appointment row. dispbatchnumber is
     * not in soecadm_waitdisp itself; getDispSetHandle adds it from the dispatch batch join.
     */
    private static final String[] dispFields = {"probtionperiod", "dispbatchnumber", "apositionname", "rpositionname"};

    /**
     * Columns copied from the set built by getPersonSetHandle onto each outer record, matched by
     * appremperid.
     */
    private static final String[] personFields = {"gender", "birthday", "nativeplace", "politicalstatus", "education"};


    /**
     * 查询台帐数据
     *
     * @param reportQueryParam 查询参数，封装了多维分析报表列表界面的过滤方案。
     * @param o                扩展参数
     * @return DataSet
     * @throws Throwable
     */
    @Override
    public DataSet query(final ReportQueryParam reportQueryParam, final Object o) throws Throwable {

        //任免（外）
        DataSet appRemRegSet = getAppRemRegSetHandle(reportQueryParam);
        // These ids scope the publicity, decision and appointment queries below. Null and zero ids
        // are dropped by getIdListHandle.
        List<Long> appRemRegIdList = getIdListHandle(appRemRegSet, "id");

        //人员
        DataSet personSet = getPersonSetHandle(appRemRegSet);

        //公示人员
        DataSet pubSet = getPubSetHandle(appRemRegIdList);

        //任免决议
        DataSet discDeciSet = getDiscDeciSetHandle(appRemRegIdList);

        //存放任免集合
        Pair<Boolean, DataSet> appRemPair = getAppRemSetHandle(reportQueryParam, appRemRegIdList);

        // Taken from the appointment set after its own filters are applied, so pending-handling
        // and material rows are fetched only for appointments that passed those filters.
        List<Long> appRemIdList = getIdListHandle(appRemPair.getRight(), "id");

        //待办理信息
        DataSet dispSet = getDispSetHandle(appRemIdList);

        //上传信息
        DataSet collSet = getCollSetHandle(appRemIdList);

        //任免（外）集合信息收集
        appRemRegSet = collectAppRemRegSetHandle(appRemRegSet, personSet, pubSet, discDeciSet);

        //任免集合信息收集
        DataSet appRemSet = collectAppRemSetHandle(appRemPair.getRight(), dispSet, collSet);

        //任免集合和主集合结果收集
        DataSet collectDataSet = collectSetHandle(appRemRegSet, appRemSet, appRemPair.getLeft());

        // Header filters run on the fully joined set, so they can refer to columns that come from
        // any of the joined sources.
        return getHeadFilterSetHandle(reportQueryParam, collectDataSet);
    }

    /**
     * 主过滤器信息
     *
     * @param reportQueryParam reportQueryParam
     * @param collectDataSet collectDataSet
     * @return DataSet
     */
    private DataSet getHeadFilterSetHandle(final ReportQueryParam reportQueryParam, final DataSet collectDataSet) {

        // Header filters are QFilters from the report's filter scheme. Their string forms are
        // evaluated as a DataSet filter expression, not as an ORM query.
        List<QFilter> headFilterList = reportQueryParam.getFilter().getHeadFilters();
        // With no header filters, the set is only sorted, newest createtime first.
        if (CollectionUtils.isEmpty(headFilterList)) {
            return collectDataSet.orderBy(new String[] {"createtime desc"});
        }
        // Joins the filter strings with " and ", so every header filter must hold. Example:
        // filters F1 and F2 become "F1 and F2". A single filter has no separator added.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < headFilterList.size(); i++) {
            sb.append(headFilterList.get(i).toString());
            if (i < headFilterList.size() - 1) {
                sb.append(" and ");
            }
        }
        // Filtering happens before sorting. Both use the createtime column that
        // getAppRemRegSetHandle selects.
        return collectDataSet.filter(sb.toString()).orderBy(new String[] {"createtime desc"});

    }

    /**
     * 任免集合和主集合结果收集
     *
     * @param appRemRegSet appRemRegSet
     * @param appRemSet appRemSet
     * @param isAppRemFilter isAppRemFilter
     * @return DataSet
     */
    private DataSet collectSetHandle(final DataSet appRemRegSet, final DataSet appRemSet, final Boolean isAppRemFilter) {

        //有任免过滤条件时走右连接，否则会带出所有任免（外）信息
        if (isAppRemFilter) {
            // A right join keeps only appointment rows that passed the type, category or
            // effective-date filters, so outer records with no matching appointment drop out.
            // Example: 3 outer records and 1 matching appointment give 1 row.
            return appRemRegSet.rightJoin(appRemSet).on("id", "appremregid").select(appRemRegSet.getRowMeta().getFieldNames(), appRemJoinFields).finish();
        }
        // With no appointment filter, a left join keeps every outer record, and the appointment
        // columns stay empty where none exist. An outer record with two appointments yields two
        // rows.
        return appRemRegSet.leftJoin(appRemSet).on("id", "appremregid").select(appRemRegSet.getRowMeta().getFieldNames(), appRemJoinFields).finish();

    }

    /**
     * 任免集合信息收集
     *
     * @param appRemSet appRemSet
     * @param dispSet dispSet
     * @param collSet collSet
     * @return DataSet
     */
    private DataSet collectAppRemSetHandle(DataSet appRemSet, final DataSet dispSet, final DataSet collSet) {

        // The row meta is read after the join, so the map function below sees the dispFields
        // columns as well.
        appRemSet = appRemSet.leftJoin(dispSet).on("id", "appremid").select(appRemSet.getRowMeta().getFieldNames(), dispFields).finish();

        // Each appointment row is passed through AppRemMapFunction, which also receives the
        // uploaded-material set. That set is keyed by appremid and holds dispbatchnumber.
        return appRemSet.map(new AppRemMapFunction(appRemSet.getRowMeta(), collSet));
    }

    /**
     * 任免（外）集合信息收集
     *
     * @param appRemRegSet appRemRegSet
     * @param personSet  personSet
     * @param pubSet pubSet
     * @param discDeciSet discDeciSet
     * @return DataSet
     */
    private DataSet collectAppRemRegSetHandle(final DataSet appRemRegSet, final DataSet personSet, final DataSet pubSet, final DataSet discDeciSet) {

        //人员
        DataSet collectAppRemRegSet =
            appRemRegSet.leftJoin(personSet).on("appremperid", "id").select(appRemRegSet.getRowMeta().getFieldNames(), personFields).finish();

        //公示人员
        collectAppRemRegSet = collectAppRemRegSet.leftJoin(pubSet).on("id", "appremregid")
            .select(collectAppRemRegSet.getRowMeta().getFieldNames(), new String[] {"pubstartdate"}).finish();

        //决议
        collectAppRemRegSet = collectAppRemRegSet.leftJoin(discDeciSet).on("id", "appremregid")
            .select(collectAppRemRegSet.getRowMeta().getFieldNames(), new String[] {"meettime"}).finish();

        // The row meta passed in is the one after all three joins, so it includes the person,
        // pubstartdate and meettime columns.
        return collectAppRemRegSet.map(new AppRemRegMapFunction(collectAppRemRegSet.getRowMeta()));
    }

    /**
     * 获取人员集合信息
     *
     * @param appRemRegSet
     * @return DataSet
     */
    private DataSet getPersonSetHandle(final DataSet appRemRegSet) {

        //员工id集合
        List<Long> employeeIdList = getIdListHandle(appRemRegSet, "employeeid");

        // Both id lists come from the same outer set. employeeid feeds the employee and cadre-file
        // queries; appremperid feeds the appointed-person query.
        List<Long> appRemPerIdList = getIdListHandle(appRemRegSet, "appremperid");

        //任免人员
        QFilter appRemPerFilter = new QFilter("id", "in", appRemPerIdList);
        // birthyear and higedu.name are aliased to birthday and education, so this set shares
        // column names with the employee and cadre-file sets. The later map works on those shared
        // names.
        String appRemPerFields = "id, employee.id as employeeid, birthyear as birthday, higedu.name as education, type";
        DataSet appRemPerSet = APPREMPER_HELPER.queryDataSet(this.getClass().getName(), appRemPerFields, appRemPerFilter.toArray());

        // Only the current, valid version of each employee is read. Region and education are then
        // looked up only for employees that pass this filter.
        QFilter employeeFilter = new QFilter("id", "in", employeeIdList).and("iscurrentversion", "=", "1").and("datastatus", "=", "1");
        String employeeFields = "id, gender.name as gender, birthday";
        //人员
        DataSet employeeSet = EMPLOYEE_HELPER.queryDataSet(this.getClass().getName(), employeeFields, employeeFilter.toArray());

        // The filter is built from the ids actually returned, not from employeeIdList. Employees
        // dropped by the employee query therefore get no region or education rows.
        QFilter personPropFilter = new QFilter("employee.id", "in", getIdListHandle(employeeSet, "id"));

        //籍贯， 政治面貌
        String perRegionFields = "employee.id as employeeid, nativeplace, politicalstatus.name as politicalstatus";
        DataSet perRegionSet = PERREGION_HELPER.queryDataSet(this.getClass().getName(), perRegionFields, personPropFilter.toArray());

        // Narrows the shared filter after the region query, so only the education query sees the
        // highest-degree condition. Moving this line above the region query would also restrict the
        // region rows.
        personPropFilter.and("ishighestdegree", "=", Boolean.TRUE);
        //最高学历
        String perEduExpFields = "employee.id as employeeid, education.name as education";
        // Reuses the field list; it is used again below for the cadre education rows.
        DataSet perEduExpSet = PEREDUEXP_HELPER.queryDataSet(this.getClass().getName(), perEduExpFields, personPropFilter.toArray());

        //合并人员信息
        employeeSet = employeeSet.leftJoin(perRegionSet).on("id", "employeeid").
            select(employeeSet.getRowMeta().getFieldNames(), new String[] {"nativeplace", "politicalstatus"}).finish();

        // The join matches employeeid, so an employee with several rows marked as highest degree
        // produces one employee row per match.
        employeeSet = employeeSet.leftJoin(perEduExpSet).on("id", "employeeid").
            select(employeeSet.getRowMeta().getFieldNames(), new String[] {"education"}).finish();

        // Unlike the region and education lookups, this uses the raw employeeIdList, with its own
        // version, data-status and business-status conditions.
        QFilter cadreFileFilter =
            new QFilter("employee.id", "in", employeeIdList).and("iscurrentversion", "=", "1").and("datastatus", "=", "1").and("businessstatus",
                "=", "1");

        // birthday here has the same column name as the employee birthday. PersonMapFunction
        // receives this set as its second set below.
        String cadreFileFields = "id, employee.id as employeeid, birthday";
        //干部信息
        DataSet cadreFileSet = CADREFILE_HELPER.queryDataSet(this.getClass().getName(), cadreFileFields, cadreFileFilter.toArray());

        // The ids are collected from a copy, so cadreFileSet can still be joined below. Null
        // values are not skipped here, unlike in getIdListHandle.
        List<Long> cadreFilePersonIdList = new ArrayList<>();
        //人员列表
        try (DataSet cadreFileCopy = cadreFileSet.copy()) {
            cadreFileCopy.forEach(cadreFile -> {
                cadreFilePersonIdList.add(cadreFile.getLong("employeeid"));
            });
        }

        // Scopes the cadre education lookup to employees who have a qualifying cadre file.
        QFilter caFileNonTsPropFilter = new QFilter("employee.id", "in", cadreFilePersonIdList);
        // The discarded return shows the code relies on and() adding the condition to
        // caFileNonTsPropFilter itself.
        caFileNonTsPropFilter.and("iscadrehighestdegree", "=", "1");
        //最高学历
        DataSet cadreEduExpSet = PEREDUEXP_HELPER.queryDataSet(this.getClass().getName(), perEduExpFields, caFileNonTsPropFilter.toArray());

        //左连接
        cadreFileSet = cadreFileSet.leftJoin(cadreEduExpSet).on("employeeid", "employeeid").
            select(cadreFileSet.getRowMeta().getFieldNames(), new String[] {"education"}).finish();

        //保存干部信息在人员信息集合中
        employeeSet = employeeSet.map(new PersonMapFunction(employeeSet.getRowMeta(), cadreFileSet, Boolean.TRUE));

        //保存人员信息在任免人员集合中
        appRemPerSet = appRemPerSet.map(new PersonMapFunction(appRemPerSet.getRowMeta(), employeeSet, Boolean.FALSE));

        //合并性别，籍贯， 政治面貌
        appRemPerSet = appRemPerSet.leftJoin(employeeSet).on("employeeid", "id").
            select(appRemPerSet.getRowMeta().getFieldNames(), new String[] {"gender", "nativeplace", "politicalstatus"}).finish();

        // The result is keyed by the appointed-person id in column id. collectAppRemRegSetHandle
        // joins it on appremperid.
        return appRemPerSet;
    }

    /**
     * 决议集合信息
     *
     * @param appRemRegIdList appRemRegIdList
     * @return DataSet
     */
    private DataSet getDiscDeciSetHandle(final List<Long> appRemRegIdList) {
        // An empty id list still produces a query; whatever rows come back are only joined by
        // appremregid later.
        QFilter discDeciFilter = new QFilter("appremregid", "in", appRemRegIdList);
        String discDeciFields = "appremregid, entryentity.meettime as meettime";
        // Grouping by appremregid and keeping the max meettime leaves one row per outer record.
        // This stops the left join in collectAppRemRegSetHandle from duplicating outer rows when a
        // decision has several meeting entries.
        return DISCDECI_HELPER.queryDataSet(this.getClass().getName(), discDeciFields, discDeciFilter.toArray())
            .groupBy(new String[] {"appremregid"}).max("meettime").finish();
    }

    /**
     * 上传材料
     *
     * @param appRemIdList appRemIdList
     * @return DataSet
     */
    private DataSet getCollSetHandle(final List<Long> appRemIdList) {

        // Material rows are passed whole to AppRemMapFunction rather than joined, so several rows
        // per appremid do not multiply the appointment rows.
        QFilter collFilter = new QFilter("appremid", "in", appRemIdList);
        String collFields = "appremid, dispbatchnumber";
        return APPREMCOLL_HELPER.queryDataSet(this.getClass().getName(), collFields, collFilter.toArray());
    }

    /**
     * 待办理集合
     *
     * @param appRemIdList appRemIdList
     * @return DataSet
     */
    private DataSet getDispSetHandle(final List<Long> appRemIdList) {

        // One pending-handling row per appointment is not enforced, so several rows for one
        // appremid each add an appointment row in collectAppRemSetHandle.
        QFilter waitDispFilter = new QFilter("appremid", "in", appRemIdList);
        String waitDispFields = "appremid, dispbatchid, probtionperiod, apositionname, rpositionname";
        DataSet waitDispSet = WAITDISP_HELPER.queryDataSet(this.getClass().getName(), waitDispFields, waitDispFilter.toArray());

        // Read from a copy so waitDispSet can still be joined below.
        List<Long> dispBatchIdList = new ArrayList<>();
        //待办理批次id列表
        try (DataSet waitDispCopy = waitDispSet.copy()) {
            waitDispCopy.forEach(waitDisp -> {
                dispBatchIdList.add(waitDisp.getLong("dispbatchid"));
            });
        }

        QFilter dispBatchFilter = new QFilter("id", "in", dispBatchIdList);
        String dispBatchFields = "id, dispbatchnumber";

        //待办理批次信息
        DataSet dispBatchSet = DISPBATCH_HELPER.queryDataSet(this.getClass().getName(), dispBatchFields, dispBatchFilter.toArray());

        // The left join keeps pending-handling rows even when their batch is not found, in which
        // case dispbatchnumber is left empty.
        return waitDispSet.leftJoin(dispBatchSet).on("dispbatchid", "id").
            select(waitDispSet.getRowMeta().getFieldNames(), new String[] {"dispbatchnumber"}).finish();

    }

    /**
     * 公示人员集合
     *
     * @param appRemRegIdList appRemRegIdList
     * @return DataSet
     */
    private DataSet getPubSetHandle(final List<Long> appRemRegIdList) {

        // One publicity-person row per outer record is not enforced; each row becomes a separate
        // match in the join in collectAppRemRegSetHandle.
        QFilter pubPerFilter = new QFilter("appremregid", "in", appRemRegIdList);
        String pubPerFields = "id, appremregid, pubbatid";
        DataSet pubPerSet = PUBPER_HELPER.queryDataSet(this.getClass().getName(), pubPerFields, pubPerFilter.toArray());

        // Read from a copy so pubPerSet can still be joined below.
        List<Long> pubBatIdList = new ArrayList<>();
        //公示批次id列表
        try (DataSet pubPerCopy = pubPerSet.copy()) {
            pubPerCopy.forEach(pubPer -> {
                pubBatIdList.add(pubPer.getLong("pubbatid"));
            });
        }

        QFilter pubBatFilter = new QFilter("id", "in", pubBatIdList);
        String pubBatFields = "id, pubstartdate";

        //公示批次信息
        DataSet pubBatSet = PUBBAT_HELPER.queryDataSet(this.getClass().getName(), pubBatFields, pubBatFilter.toArray());

        // Keeps every publicity-person row, adding pubstartdate from its batch where one matches.
        return pubPerSet.leftJoin(pubBatSet).on("pubbatid", "id").select(pubPerSet.getRowMeta().getFieldNames(), new String[] {"pubstartdate"}).finish();

    }

    /**
     * 任免信息集合
     *
     * @param reportQueryParam reportQueryParam
     * @param appRemRegIdList  appRemRegIdList
     * @return Pair
     */
    private Pair<Boolean, DataSet> getAppRemSetHandle(final ReportQueryParam reportQueryParam, final List<Long> appRemRegIdList) {

        // Always restricted to the outer ids. The optional filters below are appended to this same
        // object through and(), whose results are discarded.
        QFilter appRemFilter = new QFilter("appremregid", "in", appRemRegIdList);
        FilterItemInfo appointTypeFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_appointtype");
        // Set to true as soon as any appointment-level filter is present. collectSetHandle reads
        // it to choose a right join over a left join.
        Boolean isAppRemFilter = Boolean.FALSE;
        // A non-empty string form is taken to mean the user picked values. The value is then cast
        // to a DynamicObjectCollection and only the ids are kept.
        if (StringUtils.isNotEmpty(appointTypeFilterInfo.getString())) {
            isAppRemFilter = Boolean.TRUE;
            List<Long> appointTypeIdList = new ArrayList<>();
            for (DynamicObject appointType : (DynamicObjectCollection)appointTypeFilterInfo.getValue()) {
                appointTypeIdList.add(appointType.getLong("id"));
            }
            appRemFilter.and("appointtype.id", "in", appointTypeIdList);
        }

        FilterItemInfo cadreCategoryFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_cadrecategory");
        if (StringUtils.isNotEmpty(cadreCategoryFilterInfo.getString())) {
            isAppRemFilter = Boolean.TRUE;
            List<Long> cadreCategoryIdList = new ArrayList<>();
            for (DynamicObject cadreCategory : (DynamicObjectCollection)cadreCategoryFilterInfo.getValue()) {
                cadreCategoryIdList.add(cadreCategory.getLong("id"));
            }
            appRemFilter.and("cadrecategory.id", "in", cadreCategoryIdList);
        }

        FilterItemInfo startEffectDateFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_starteffectdate");
        FilterItemInfo endEffectDateFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_endeffectdate");
        // Both ends must be present. If only one date is filled in, no effective-date condition is
        // added and the flag is not set by this block.
        if (StringUtils.isNotEmpty(startEffectDateFilterInfo.getString()) && StringUtils.isNotEmpty(endEffectDateFilterInfo.getString())) {
            isAppRemFilter = Boolean.TRUE;
            Date startDate = (Date)startEffectDateFilterInfo.getValue();
            Date endDate = (Date)endEffectDateFilterInfo.getValue();
            //endDate要获取endTime的最后一秒即23:59:59到第二天00:00:00
            Date endDateAfterOneDay = HRDateTimeUtils.addDays(1, endDate);
            // The range is half-open. An end day D becomes "< D+1 day", so records at any time on
            // D, including 23:59:59, are included.
            appRemFilter.and("effectdate", ">=", startDate).and("effectdate", "<", endDateAfterOneDay);
        }

        String appRemFields =
            "id, appremregid, postype.name as postype, cadrecategory.name as cadrecategory,appointtype.name as appointtype, effectdate, affairstype";
        //任免信息
        DataSet appRemSet = APPREM_HELPER.queryDataSet(this.getClass().getName(), appRemFields, appRemFilter.toArray());

        // The left value says whether any appointment filter was applied; the right value is the
        // appointment set itself.
        return Pair.of(isAppRemFilter, appRemSet);
    }

    /**
     * 任免（外）集合
     *
     * @param reportQueryParam
     * @return DataSet
     */
    private DataSet getAppRemRegSetHandle(final ReportQueryParam reportQueryParam) {

        // Only outer records whose appremstatus equals "C" are read.
        QFilter appRemRegFilter = new QFilter("appremstatus", "=", "C");

        // Uses the current user's organisation permissions to decide whether an organisation
        // restriction is needed.
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(UserServiceHelper.getCurrentUserId(), false);
        //无全部组织权限时按有权组织过滤
        if (!result.hasAllOrgPerm()) {
            // Added to the same filter through and(). With full permission, no organisation
            // condition comes from this step.
            appRemRegFilter.and("org.id", "in", result.getHasPermOrgs());
        }

        FilterItemInfo orgFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_org");
        // The user's organisation choice is ANDed with the permission condition, so picking an
        // organisation without permission still returns nothing for it.
        if (StringUtils.isNotEmpty(orgFilterInfo.getString())) {
            List<Long> orgIdList = new ArrayList<>();
            for (DynamicObject org : (DynamicObjectCollection)orgFilterInfo.getValue()) {
                orgIdList.add(org.getLong("id"));
            }
            appRemRegFilter.and("org.id", "in", orgIdList);
        }

        FilterItemInfo startCreateTimeFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_startcreatetime");
        FilterItemInfo endCreateTimeFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_endcreatetime");
        // Works like the effective-date block in getAppRemSetHandle: both ends are required, and
        // the end bound is the start of the day after the chosen end.
        if (StringUtils.isNotEmpty(startCreateTimeFilterInfo.getString()) && StringUtils.isNotEmpty(endCreateTimeFilterInfo.getString())) {
            Date startDateTime = (Date)startCreateTimeFilterInfo.getValue();
            Date endDateTime = (Date)endCreateTimeFilterInfo.getValue();
            //endDate要获取endTime的最后一秒即23:59:59到第二天00:00:00
            Date endDateTimeAfterOneDay = HRDateTimeUtils.addDays(1, endDateTime);
            appRemRegFilter.and("createtime", ">=", startDateTime).and("createtime", "<", endDateTimeAfterOneDay);
        }

        // appremperid and employeeid feed getPersonSetHandle. id joins to the publicity, decision
        // and appointment sets. createtime is used for the final sort.
        String appRemRegFields =
            "id, appremper.id as appremperid, employee.id as employeeid, appremper.name as fullname, appremper.number as fullnumber,positionchangetype, validstatus, movestatus, acttrandate, org.name as org, createtime, appremtype";

        return APPREMREG_HELPER.queryDataSet(this.getClass().getName(), appRemRegFields, appRemRegFilter.toArray());
    }

    /**
     * 根据数据集合获取ID集合
     *
     * @param dataSet dataSet
     * @param prop prop
     * @return List
     */
    private List<Long> getIdListHandle(final DataSet dataSet, final String prop) {
        // Returns an empty list for an empty set. Duplicate values are kept, so an id that appears
        // on several rows is listed several times.
        List<Long> list = new ArrayList<>();
        // Iterates a copy so the caller's set is left unread and can still be joined or mapped
        // afterwards.
        try (DataSet copySet = dataSet.copy()) {
            copySet.forEach(row -> {
                // Rows with a null or zero value in prop are skipped. Example: values 5, null, 0,
                // 7 give the list [5, 7].
                if (Objects.nonNull(row.getLong(prop)) && 0 != row.getLong(prop)) {
                    list.add(row.getLong(prop));
                }
            });
        }
        return list;
    }
}
