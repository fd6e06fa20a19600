/*
 * Validates batch appointment and removal import rows before they are saved. For each bill it
 * reads the "apprementry" JSON, checks the employee number and start date, resolves the employee
 * through PersonDomainService and checks that the employee is on the job. It then checks required
 * fields by type and, for type "2" rows, cadre status and whether the row matches a current
 * effective record. Last it checks that rows sharing the same employee number and start date agree
 * on certain fields. Maps keyed by employee number plus start date live for one validate call and
 * cache lookups across rows. Each bill gets exactly one row log through writeLog, unless the bill
 * makes an unhandled exception.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem.validator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;
import kd.sihc.soebs.business.domain.config.AppConfigService;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.PersonExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.common.constants.BatchAppRemConstants;
import kd.sihc.soecadm.common.constants.SOECADMProjectNameConstants;
import kd.sihc.soecadm.common.enums.appremreg.AppRemTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Import validator plugged into the multi-entry import framework. The implemented constant
 * interfaces add no behaviour that is visible here.
 */
public class BatchAppRemImportValidator extends AbstractEntryValidateHandler implements SOECADMProjectNameConstants, BatchAppRemConstants {

    /**
     * Static, so one service instance is shared by every validator instance and every call.
     */
    private static final PersonDomainService service = ServiceFactory.getService(PersonDomainService.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // The framework reads this role to decide when the validator runs.
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<EntryImptBillData> list, ImportLog importLog) {
        // A null or empty list writes no logs at all.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        // Built once so the cross-row checks can scan every entry without reading each bill again.
        // The cast assumes "apprementry" holds a JSONObject.
        List<JSONObject> entryList = list.stream().map(billdata -> (JSONObject) billdata.getData().get("apprementry"))
                .collect(Collectors.toList());

        // 人员信息缓存
        Map<String, DynamicObject> employeeMap = Maps.newHashMapWithExpectedSize(list.size());
        // Holds the error joiner of the first row that failed lookup for a key. Later rows with
        // that key reuse the same joiner and message.
        Map<String, StringJoiner> employeeErrorInfoMap = Maps.newHashMapWithExpectedSize(list.size());
        // Caches PersonExternalService.isCadre results for the mode where cadre files are not
        // used.
        Map<String, Boolean> employeeNoUseCadreMap = Maps.newHashMapWithExpectedSize(list.size());
        // Caches the left/right pair from isCadreWithCadreFile. Going by the messages, left means
        // the person is a cadre and right means the person is within the caller's management
        // scope.
        Map<String, Pair<Boolean, Boolean>> employeeIsCadreMap = Maps.newHashMapWithExpectedSize(list.size());
        // Caches the effective relations per key, so several removal rows for one person make only
        // one service call.
        Map<String, DynamicObject[]> employeeAppRemRelMap = Maps.newHashMapWithExpectedSize(list.size());

        // 是否启用干部档案
        Boolean isUseCadrefile = !AppConfigService.getInstance().getIsCloseCadrefile();

        // Every path through the loop ends in exactly one writeLog call for the bill, either early
        // before a continue or at the bottom.
        for (EntryImptBillData billData : list) {

            // 错误信息
            StringJoiner errorInfo = new StringJoiner("；\n");
            // The bill's whole data object. The entry is taken from it again here, not from
            // entryList.
            JSONObject entityData = billData.getData();
            JSONObject appRemEntry = (JSONObject) entityData.get("apprementry");

            // 工号
            String employeeNumber = appRemEntry.getString("empnumber");

            // 该任免人员的入职日期
            Object eStartDate = appRemEntry.get("startdate");

            // 任免类型
            String appRemType = appRemEntry.getString("appremtype");

            // 任免方式
            String appRemMethod = appRemEntry.getString("appremmethod");

            // 公司行政组织编码
            JSONObject companyObject = (JSONObject) appRemEntry.get("company");

            // 部门行政组织编码
            JSONObject adminOrgObject = (JSONObject) appRemEntry.get("adminorg");

            // 岗位编码
            JSONObject positionObject = (JSONObject) appRemEntry.get("position");

            // 职位编码
            JSONObject jobObject = (JSONObject) appRemEntry.get("job");

            // 任职类型
            JSONObject posType = (JSONObject) appRemEntry.get("postype");

            // 是否主任职
            String isMainPost = appRemEntry.getString("ismainpost");

            // Placeholder only. It is replaced by the parsed start date before any use.
            Date workStartDate = new Date();
            DynamicObject employee = null;

            // 校验工号、入职日期是否为空
            if (!checkPersonMustInfo(errorInfo, employeeNumber, eStartDate)) {
                // A missing number or date stops all further checks for this row.
                writeLog(billData, errorInfo, importLog);
                continue;
            }

            // 入职日期转换
            try {
                // String.valueOf turns a non-string cell value into text before parsing with the
                // yyyy-MM-dd pattern. Text that does not fit the pattern lands in the catch below.
                workStartDate = HRDateTimeUtils.parseDate(String.valueOf(eStartDate), "yyyy-MM-dd");
            } catch (ParseException e) {
                errorInfo.add(ResManager.loadKDString("“入职日期”时间转换异常，请检查数据。", "BatchAppRemImportValidator_2",
                        "sihc-soecadm-formplugin"));
                writeLog(billData, errorInfo, importLog);
                continue;
            }

            // 查询该任免人员是否存在，缓存
            String employeeKey = employeeNumber + eStartDate;
            // The key is the raw number concatenated with the raw start value. A key known to fail
            // reuses the stored message and skips the query, so every row of a missing or departed
            // person shows the same error.
            if (employeeErrorInfoMap.containsKey(employeeKey)) {
                writeLog(billData, employeeErrorInfoMap.get(employeeKey), importLog);
                continue;
            }
            long employeeId;
            // Only employees that passed both the existence check and the on-job check are put in
            // this map, so a cache hit skips both checks.
            if (employeeMap.containsKey(employeeKey)){
                employee = employeeMap.get(employeeKey);
                employeeId = employee.getLong("id");
            }else {
                // Looks up the employee by number and the parsed start date. An empty result is
                // treated as not found.
                employee = service.queryEmployee(employeeNumber, workStartDate);
                if (HRObjectUtils.isEmpty(employee)) {
                    errorInfo.add(ResManager.loadKDString("该任免人员不存在，请检查数据。", "BatchAppRemImportValidator_4",
                            "sihc-soecadm-formplugin"));
                    writeLog(billData, errorInfo, importLog);
                    // Remembered so later rows with this key fail at the check above without
                    // another query.
                    employeeErrorInfoMap.put(employeeKey,errorInfo);
                    continue;
                }
                employeeId = employee.getLong("id");

                // 判断该人员是否已离职
                if (!IEmployeeWrapperService.getInstance().isOnJobByEmployeeId(employeeId)){
                    // Also cached as a failure, so later rows with this key skip this check.
                    errorInfo.add(ResManager.loadKDString("该任免人员已离职，请检查数据。", "BatchAppRemImportValidator_5",
                            "sihc-soecadm-formplugin"));
                    writeLog(billData, errorInfo, importLog);
                    employeeErrorInfoMap.put(employeeKey,errorInfo);
                    continue;
                }
                // Stored only after both checks pass, which keeps the invariant relied on by the
                // cache hit above.
                employeeMap.put(employeeKey,employee);
            }

            // 必录项校验
            mustInputCheck(appRemEntry,errorInfo);
            // Any required-field error stops the business checks for this row. mustInputCheck adds
            // errors only for type "1" and "2" rows.
            if (!HRStringUtils.isEmpty(errorInfo.toString())) {
                writeLog(billData, errorInfo, importLog);
                continue;
            }
            // 同一人同一入职日期的任职记录中，任免方式是“基于干部类别任免”的只能有一条
            if (AppRemTypeEnum.getEnum("1").equals(appRemType)
                    && AppRemTypeEnum.getEnum("10").equals(appRemMethod)){
                // Scans the whole import for entries with the same number and the same start-date
                // text that carry both codes. The current row is included, so a size above 1 means
                // at least one other such row exists. Every matching row gets the error, not just
                // the extra ones.
                List<JSONObject> collect = entryList.stream()
                        .filter(item -> (item.getString("empnumber") != null) && item.getString("empnumber").equals(employeeNumber)
                                && (item.getString("startdate") != null) && item.getString("startdate").equals(eStartDate.toString()))
                        .filter(entry -> AppRemTypeEnum.getEnum("1").equals(entry.getString("appremtype")))
                        .filter(entry -> AppRemTypeEnum.getEnum("10").equals(entry.getString("appremmethod")))
                        .collect(Collectors.toList());
                // The message is added without a continue, so the checks below still run and may
                // add more errors.
                if (collect.size()>1){
                    errorInfo.add(ResManager.loadKDString("只能有一条“基于干部类别任免”的任职记录，请检查数据。", "BatchAppRemImportValidator_23", "sihc-soecadm-formplugin"));
                }
            }

            // 拟免职
            if (AppRemTypeEnum.getEnum("2").equals(appRemType)) {
                // 启用干部档案
                if (isUseCadrefile) {
                    // Resolved from the cache or the service. A failure on either side ends
                    // checking for this row.
                    Pair<Boolean, Boolean> isCadre;
                    if(employeeIsCadreMap.containsKey(employeeKey)){
                        isCadre = employeeIsCadreMap.get(employeeKey);
                    }else{
                        isCadre = PersonExternalService.isCadreWithCadreFile(employeeId);
                        employeeIsCadreMap.put(employeeKey,isCadre);
                    }

                    // Left false means the person is not a cadre. The row is logged immediately.
                    if (!isCadre.getLeft()) {
                        errorInfo.add(ResManager.loadKDString("该人员非干部，无法免职，请检查数据。", "BatchAppRemImportValidator_24",
                                "sihc-soecadm-formplugin"));
                        writeLog(billData, errorInfo, importLog);
                        continue;
                    }
                    // Right false means the person is outside the management scope, per the
                    // message. This is checked only after left passed.
                    if (!isCadre.getRight()) {
                        errorInfo.add(ResManager.loadKDString("该人员不在您的“干部管理范围”内，无法免职，请检查数据。",
                                "BatchAppRemImportValidator_35", "sihc-soecadm-formplugin"));
                        writeLog(billData, errorInfo, importLog);
                        continue;
                    }
                }
                // 未启用干部档案
                else {
                    // When cadre files are off, only a single boolean cadre check is used.
                    boolean isCadreNoUseCadre;
                    if(employeeNoUseCadreMap.containsKey(employeeKey)){
                        isCadreNoUseCadre = employeeNoUseCadreMap.get(employeeKey);
                    }else{
                        isCadreNoUseCadre = PersonExternalService.isCadre(employeeId);
                        employeeNoUseCadreMap.put(employeeKey,isCadreNoUseCadre);
                    }

                    // Same message key as the cadre-file branch, but with separate wording.
                    if (!isCadreNoUseCadre) {
                        errorInfo.add(ResManager.loadKDString("该任免人员非干部，无法免职，请检查数据。", "BatchAppRemImportValidator_24",
                                "sihc-soecadm-formplugin"));
                        writeLog(billData, errorInfo, importLog);
                        continue;
                    }
                }
                // Shared by both cadre modes, because the cache is keyed only by employee key.
                DynamicObject[] appRemRels;
                if(employeeAppRemRelMap.containsKey(employeeKey)){
                    appRemRels = employeeAppRemRelMap.get(employeeKey);
                }else {
                    // Fetches relations in a valid business status for the resolved employee id.
                    appRemRels = AppRemHRPIService.getValidBusinessStatusAppRemRel(employeeId);
                    employeeAppRemRelMap.put(employeeKey,appRemRels);
                }

                // No effective records only adds an error. The cross-row checks below still run
                // for this row.
                if (appRemRels.length == 0) {
                    errorInfo.add(ResManager.loadKDString("拟免职信息不存在生效的任免经历，请核实数据", "BatchAppRemImportValidator_28",
                            "sihc-soecadm-formplugin"));
                }else {
                    // 若存在生效的任免经历，则检查“岗位”、“职位”、“公司”、“部门”、“任职类型”和“是否主任职”
                    // 与现任职信息是否一致，均不一致时进行提示
                    int hasData = 0;
                    for (DynamicObject appRemRel : appRemRels) {
                        // These dotted keys read the number of each referenced object on the
                        // record.
                        String companyNumber = appRemRel.getString("company.number");
                        // 部门
                        String adminOrgNumber = appRemRel.getString("adminorg.number");
                        // 岗位
                        String position = appRemRel.getString("position.number");
                        String job = appRemRel.getString("job.number");
                        // 任职类型
                        String posTypeNumber = appRemRel.getString("postype.number");
                        // 是否主任职
                        boolean isPrimary = appRemRel.getBoolean("isprimappoint");
                        // Converts the record's boolean to the same code form used by the imported
                        // "ismainpost" field, so the two can be compared as strings.
                        String mainPost;
                        if (isPrimary) {
                            // Code "31" stands for a primary record and "30" for any other.
                            mainPost = AppRemTypeEnum.getEnum("31");
                        } else {
                            mainPost = AppRemTypeEnum.getEnum("30");
                        }
                        // To match, at least one of position number or job number must be given.
                        // Each one given must equal the record's value. Company, department, post
                        // type and main-post code must all equal the record's values. Fields left
                        // empty on the row are skipped only for position and job.
                        if (((positionObject != null && positionObject.getString("number") != null)
                                || (jobObject != null && jobObject.getString("number") != null))
                                && ((positionObject == null || positionObject.getString("number") == null) || positionObject.getString("number").equals(position))
                                && ((jobObject == null || jobObject.getString("number") == null) || jobObject.getString("number").equals(job))
                                && companyObject != null && companyObject.getString("number").equals(companyNumber)
                                && adminOrgObject != null && adminOrgObject.getString("number").equals(adminOrgNumber)
                                && posType.getString("number").equals(posTypeNumber) && isMainPost.equals(mainPost)) {
                            hasData++;
                        }

                    }
                    // An error is added only when no record matched at all.
                    if (hasData==0){
                        errorInfo.add(ResManager.loadKDString("拟免职信息与现任职信息不一致，请检查数据。", "BatchAppRemImportValidator_27",
                                "sihc-soecadm-formplugin"));
                    }
                }
            }

            // Collects the labels of fields that disagree within the group, joined with "、".
            StringJoiner soleInfo = new StringJoiner("、");
            // Labels are gathered here first and then turned into one combined message.
            List<String> rowLogList = new ArrayList<>();
            // 同一人同一入职日期的任免数据
            List<JSONObject> collect = entryList.stream()
                    .filter(item -> (item.getString("empnumber") != null) && item.getString("empnumber").equals(employeeNumber)
                            && (item.getString("startdate") != null) && item.getString("startdate").equals(eStartDate.toString()))
                    .collect(Collectors.toList());
            // Reads the values from type "1" rows in the same-person group. A set size above 1
            // means the rows disagree. A null counts as its own value, so {"a", null} has size 2
            // and is reported.
            Set<String> positionChangeTypeSet = collect.stream().filter(entry -> AppRemTypeEnum.getEnum("1")
                            .equals(entry.getString("appremtype")))
                    .map(object -> object.getString("positionchangetype"))
                    .collect(Collectors.toSet());
            // Same grouping rule, applied to the method field.
            Set<String> appRemMethodSet = collect.stream()
                    .filter(entry -> AppRemTypeEnum.getEnum("1").equals(entry.getString("appremtype")))
                    .map(object -> object.getString("appremmethod"))
                    .collect(Collectors.toSet());
            // Same grouping rule, applied to the pattern field.
            Set<String> aPostPatternSet = collect.stream()
                    .filter(entry -> AppRemTypeEnum.getEnum("1").equals(entry.getString("appremtype")))
                    .map(object -> object.getString("apostpattern"))
                    .collect(Collectors.toSet());

            // The three type "1" conflict checks below are reported only on type "1" rows. Rows of
            // other types in a conflicting group are not flagged for them.
            boolean isApp = AppRemTypeEnum.getEnum("1").equals(appRemType);

            // 校验同一人同一入职日期的任免批次只能有一个
            // 任免批次-简体中文
            Set<Object> appRemBatchCnSet = collect.stream()
                    .map(object -> {
                        // The batch checks cover every row in the group, whatever its type. A row
                        // without a batch adds null, so one row with a batch and one without count
                        // as a conflict.
                        JSONObject jsonObject = (JSONObject) object.get("apprembatch");
                        return jsonObject == null ? null : jsonObject.get("zh_CN");
                    })
                    .collect(Collectors.toSet());

            // 任免批次-繁体中文
            Set<Object> appRemBatchTwSet = collect.stream()
                    .map(object -> {
                        // Same as the simplified-Chinese set, but for the traditional-Chinese
                        // value.
                        JSONObject jsonObject = (JSONObject) object.get("apprembatch");
                        return jsonObject == null ? null : jsonObject.get("zh_TW");
                    })
                    .collect(Collectors.toSet());
            // Only disagreement between rows counts. A single row always gives a set of size 1 or
            // less.
            if (isApp && positionChangeTypeSet.size() > 1) {
                rowLogList.add(ResManager.loadKDString("“调动类型”","BatchAppRemImportValidator_9",
                        "sihc-soecadm-formplugin"));
            }
            if (isApp && (appRemMethodSet.size() > 1)) {
                rowLogList.add(ResManager.loadKDString("“任免方式”","BatchAppRemImportValidator_10",
                        "sihc-soecadm-formplugin"));
            }
            if (isApp && (aPostPatternSet.size() > 1)) {
                rowLogList.add(ResManager.loadKDString("“任岗模式”","BatchAppRemImportValidator_11",
                        "sihc-soecadm-formplugin"));
            }
            // Applies to every row type, unlike the three checks above.
            if (appRemBatchCnSet.size() > 1) {
                rowLogList.add(ResManager.loadKDString("“任免批次.简体中文”","BatchAppRemImportValidator_30",
                        "sihc-soecadm-formplugin"));
            }
            if (appRemBatchTwSet.size() > 1) {
                rowLogList.add(ResManager.loadKDString("“任免批次.繁體中文”","BatchAppRemImportValidator_31",
                        "sihc-soecadm-formplugin"));
            }
            if (!CollectionUtils.isEmpty(rowLogList)) {
                // The labels are joined into one message: a prefix, the field list, then a suffix.
                // For two conflicts this gives prefix + "A、B" + suffix.
                List<String> distinctList = rowLogList.stream().distinct().collect(Collectors.toList());
                distinctList.forEach(soleInfo::add);
                String str = ResManager.loadKDString("只能有一个","BatchAppRemImportValidator_34",
                        "sihc-soecadm-formplugin").concat(soleInfo.toString());
                errorInfo.add(str.concat(ResManager.loadKDString("，请核实数据","BatchAppRemImportValidator_29",
                        "sihc-soecadm-formplugin")));
            }

            // Rows that reach here are always logged, even with no errors. In that case the joiner
            // is empty and an empty string is passed to writeLog.
            writeLog(billData, errorInfo, importLog);
        }
    }

    /**
     * 写入错误日志
     */
    private void writeLog(EntryImptBillData billData, StringJoiner errorInfo, ImportLog importLog) {
        // 错误信息
        String errorString = errorInfo.toString();
        // Errors are joined with "；\n", so only the end of the whole text gets a full stop when
        // one is missing. An empty string is left as it is.
        if (!HRStringUtils.isEmpty(errorString) && !errorString.endsWith("。")) {
            errorString += "。";
        }
        // Logs against the bill's sheet name and its start and end indexes, so one message covers
        // a bill that spans several sheet rows.
        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errorString);
    }

    /**
     * 检验必录信息
     * @param appRemEntry
     * @param errorInfo
     */
    private static void mustInputCheck(JSONObject appRemEntry, StringJoiner errorInfo) {
        // All fields are read up front. Which ones are required depends on the type and method
        // codes.
        String appRemType = appRemEntry.getString("appremtype");
        String positionChangeType = appRemEntry.getString("positionchangetype");
        String appRemMethod = appRemEntry.getString("appremmethod");
        String aPostPattern = appRemEntry.getString("apostpattern");
        JSONObject companyObject = (JSONObject) appRemEntry.get("company");
        JSONObject adminOrgObject = (JSONObject) appRemEntry.get("adminorg");
        JSONObject positionObject = (JSONObject) appRemEntry.get("position");
        JSONObject jobObject = (JSONObject) appRemEntry.get("job");
        String cadreCategory = appRemEntry.getString("cadrecategory");
        String posType = appRemEntry.getString("postype");
        String isMainPost = appRemEntry.getString("ismainpost");
        String aApPointType = appRemEntry.getString("aappointtype");
        String rapPointType = appRemEntry.getString("rappointtype");
        // Fields that are always required are joined with "、" into one "cannot be empty" error.
        StringJoiner pleaseFill = new StringJoiner("、");
        // Holds at most one label, because the pattern cannot equal both "21" and "22" at once, so
        // no separator is needed.
        StringJoiner mustFill = new StringJoiner("");
        // 任免类型
        if (StringUtils.isEmpty(appRemType)) {
            // A row with no type passes this check without any error.
            return;
        }
        // Branch for type "1" rows.
        if (AppRemTypeEnum.getEnum("1").equals(appRemType)){
            // 调动类型
            if (StringUtils.isEmpty(positionChangeType)) {
                pleaseFill.add(ResManager.loadKDString("“调动类型”", "BatchAppRemImportValidator_9",
                        "sihc-soecadm-formplugin"));
            }
            // 任免方式
            if (StringUtils.isEmpty(appRemMethod)) {
                pleaseFill.add(ResManager.loadKDString("“任免方式”", "BatchAppRemImportValidator_10",
                        "sihc-soecadm-formplugin"));
            } else if (AppRemTypeEnum.getEnum("11").equals(appRemMethod)) {
                if (companyObject == null || HRStringUtils.isEmpty(companyObject.getString("number"))) {
                    pleaseFill.add(ResManager.loadKDString("“公司.行政组织编码”", "BatchAppRemImportValidator_32",
                            "sihc-soecadm-formplugin"));
                }
                if (adminOrgObject == null || HRStringUtils.isEmpty(adminOrgObject.getString("number"))) {
                    pleaseFill.add(ResManager.loadKDString("“部门.行政组织编码”", "BatchAppRemImportValidator_33",
                            "sihc-soecadm-formplugin"));
                }
                // 任岗模式
                if (StringUtils.isEmpty(aPostPattern)) {
                    pleaseFill.add(ResManager.loadKDString("“岗位/职位任免”", "BatchAppRemImportValidator_11",
                            "sihc-soecadm-formplugin"));
                }
                // Position is required only for pattern "21", and job only for pattern "22".
                if (AppRemTypeEnum.getEnum("21").equals(aPostPattern)
                        && (positionObject == null || HRStringUtils.isEmpty(positionObject.getString("number")))) {
                    mustFill.add(ResManager.loadKDString("“岗位”", "BatchAppRemImportValidator_20",
                            "sihc-soecadm-formplugin"));
                }
                if (AppRemTypeEnum.getEnum("22").equals(aPostPattern)
                        && (jobObject == null || HRStringUtils.isEmpty(jobObject.getString("number")))) {
                    mustFill.add(ResManager.loadKDString("“职位”", "BatchAppRemImportValidator_21",
                            "sihc-soecadm-formplugin"));
                }
                // 任职类型
                if (StringUtils.isEmpty(posType)) {
                    pleaseFill.add(ResManager.loadKDString("“任职类型”", "BatchAppRemImportValidator_13",
                            "sihc-soecadm-formplugin"));
                }
                // 是否主任职
                if (StringUtils.isEmpty(isMainPost)) {
                    pleaseFill.add(ResManager.loadKDString("“是否主任职”", "BatchAppRemImportValidator_14",
                            "sihc-soecadm-formplugin"));
                }
            }
            // 干部类别
            if (StringUtils.isEmpty(cadreCategory)) {
                // Required for every type "1" row, whatever the method.
                pleaseFill.add(ResManager.loadKDString("“干部类别”", "BatchAppRemImportValidator_12",
                        "sihc-soecadm-formplugin"));
            }
            // 拟任职任免类型
            if (StringUtils.isEmpty(aApPointType)) {
                pleaseFill.add(ResManager.loadKDString("“拟任职任免类型”", "BatchAppRemImportValidator_15",
                        "sihc-soecadm-formplugin"));
            }
            // Generic missing fields and the position/job field become two separate error entries.
            if (!StringUtils.isEmpty(pleaseFill.toString())) {
                errorInfo.add(pleaseFill + ResManager.loadKDString("不能为空", "BatchAppRemImportValidator_8",
                        "sihc-soecadm-formplugin"));
            }
            if (!StringUtils.isEmpty(mustFill.toString())) {
                errorInfo.add(mustFill + ResManager.loadKDString("不能为空", "BatchAppRemImportValidator_8",
                        "sihc-soecadm-formplugin"));
            }
        } else if (AppRemTypeEnum.getEnum("2").equals(appRemType)) {
            // 公司
            if (companyObject == null || HRStringUtils.isEmpty(companyObject.getString("number"))) {
                // For type "2" rows, company and department are required regardless of the method.
                // Other types add nothing.
                pleaseFill.add(ResManager.loadKDString("“公司.行政组织编码”", "BatchAppRemImportValidator_32",
                        "sihc-soecadm-formplugin"));
            }
            // 部门
            if (adminOrgObject == null || HRStringUtils.isEmpty(adminOrgObject.getString("number"))) {
                pleaseFill.add(ResManager.loadKDString("“部门.行政组织编码”", "BatchAppRemImportValidator_33",
                        "sihc-soecadm-formplugin"));
            }
            // 拟免职任免类型
            if (StringUtils.isEmpty(rapPointType)) {
                pleaseFill.add(ResManager.loadKDString("“拟免职任免类型”", "BatchAppRemImportValidator_16",
                        "sihc-soecadm-formplugin"));
            }
            // 任职类型
            if (StringUtils.isEmpty(posType)) {
                pleaseFill.add(ResManager.loadKDString("“任职类型”", "BatchAppRemImportValidator_13",
                        "sihc-soecadm-formplugin"));
            }
            // 是否主任职
            if (StringUtils.isEmpty(isMainPost)) {
                pleaseFill.add(ResManager.loadKDString("“是否主任职”", "BatchAppRemImportValidator_14",
                        "sihc-soecadm-formplugin"));
            }
            // A single combined error is added for the type "2" branch.
            if (!StringUtils.isEmpty(pleaseFill.toString())) {
                errorInfo.add(pleaseFill + ResManager.loadKDString("不能为空", "BatchAppRemImportValidator_8",
                        "sihc-soecadm-formplugin"));
            }
        }

    }

    /**
     * 判断工号、入职日期是否为空
     *
     * @param errorInfo
     * @param employeeNumber
     * @param eStartDate
     * @return 均不为空时返回true
     */
    private static boolean checkPersonMustInfo(StringJoiner errorInfo, String employeeNumber, Object eStartDate) {
        // The number is checked first, so when both are missing only the number error is reported.
        if (StringUtils.isEmpty(employeeNumber)) {
            errorInfo.add(ResManager.loadKDString("“工号”不能为空", "BatchAppRemImportValidator_0", "sihc-soecadm-formplugin"));
            return false;
        }
        // Only null is rejected here. A non-null value such as an empty string passes and then
        // fails the date parse in validate.
        if (Objects.isNull(eStartDate)) {
            errorInfo.add(ResManager.loadKDString("“入职日期”不能为空", "BatchAppRemImportValidator_1", "sihc-soecadm-formplugin"));
            return false;
        }
        return true;
    }
}
