/*
 * Customizes the multi-entry import of the apprementry entry for batch appointment and removal.
 * When the template is built, the header gains two mandatory leading columns for employee number
 * and start date, drops a set of columns, renumbers the rest and attaches fill-in hints. Before
 * imported rows are written back, each row's number and date are resolved to an employee who has a
 * main post. Rows that fail this are dropped, and fields that do not apply to the chosen type are
 * blanked. Validation skips the helper columns and the employee field, and a custom validator is
 * registered for the entry.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.KeyValue;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterF7MatchedEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.sdk.sihc.soehrr.common.internal.tools.MapInitHelper;
import kd.sihc.soebs.business.application.external.SihcEmpPosOrgRelService;
import kd.sihc.soebs.business.domain.bakcadre.HRCSEmployeeDomainService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.BatchAppRemConstants;
import kd.sihc.soecadm.common.enums.appremreg.AppRemTypeEnum;
import kd.sihc.soecadm.formplugin.web.appremreg.batchapprem.validator.BatchAppRemImportValidator;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @description:批量任免导入插件
 */
public class BatchAppRemImportPlugin implements HREntryImportPlugin, BatchAppRemConstants {

    /**
     * Resolved once when the class loads and shared by all instances; beforeBackFillData uses it
     * to look up an employee by number and start date.
     */
    private static final HRCSEmployeeDomainService service = ServiceFactory.getService(HRCSEmployeeDomainService.class);

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        // The map is keyed by entry name, and only the apprementry list is edited here. That list
        // is changed in place, so the put below stores the same list object.
        LinkedHashMap<String, List<KeyValue>> headerWriterFormats = args.getHeaderWriterFormats();
        List<KeyValue> headerWriterFormat = headerWriterFormats.get("apprementry");
        //添加工号和入职日期两列，均为必填
        FieldHeaderWriterFormat fieldHeaderWriterFormat = new FieldHeaderWriterFormat();
        // One format object is shared by both new columns, so any later change to it, such as a
        // comment, shows on both.
        fieldHeaderWriterFormat.setMustInput(true);
        String numberName = ResManager.loadKDString("*工号", "BatchAppRemImportPlugin_0", "sihc-soecadm-formplugin", new Object[0]);
        String startDateName = ResManager.loadKDString("*入职日期", "BatchAppRemImportPlugin_1", "sihc-soecadm-formplugin", new Object[0]);
        // The last argument is the column order: 0 and 1 put employee number and start date first,
        // which is why the remaining columns are shifted by two below.
        KeyValue empNumberColumn = new KeyValue("empnumber", numberName, new Object[]{fieldHeaderWriterFormat}, 0);
        KeyValue startDateColumn = new KeyValue("startdate", startDateName, new Object[]{fieldHeaderWriterFormat}, 1);
        //移除不需要重复导入的字段
        Set<String> removeFields = getRemoveFields();
        // Matches are collected first and removed afterwards, so the list is not changed while the
        // stream is iterating it.
        List<KeyValue> removes = headerWriterFormat.stream().filter(format -> removeFields.contains(format.getKey())).collect(Collectors.toList());
        headerWriterFormat.removeAll(removes);
        //将seq的值加2并减去移除字段数，前两个添加工号和日期
        int removeSize = removes.size();
        Integer seq;
        for (KeyValue headerWriter : headerWriterFormat) {
            seq = headerWriter.getSeq();
            // Every remaining column moves by the same amount, two minus the number removed. For
            // example, with six fields removed, a column at seq 7 ends at 3. The shift does not
            // depend on where the removed columns sat.
            seq = seq + 2;
            seq = seq - removeSize;
            headerWriter.setSeq(seq);
        }
        // Appended after renumbering so their seq values 0 and 1 are not shifted.
        headerWriterFormat.add(empNumberColumn);
        headerWriterFormat.add(startDateColumn);
        //设置字段的注释
        setComment(headerWriterFormat);
        headerWriterFormats.put("apprementry", headerWriterFormat);
        args.setHeaderWriterFormats(headerWriterFormats);
    }

    @Override
    public void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {
    }

    @Override
    public void beforeBackFillData(BeforeBackFillDataEventArgs args) {
        // Rows that cannot be resolved are removed from this list through its iterator rather than
        // reported.
        List<EntryImptBillData> rowDatas = args.getRowData();
        DynamicObjectCollection entryEntity = args.getDataModel().getEntryEntity("apprementry");
        // Existing entry rows are cleared, both in the data model's collection and through the
        // view's model, before any imported row is processed, so the entry starts empty.
        entryEntity.clear();
        args.getFormView().getModel().deleteEntryData("apprementry");
        for (Iterator<EntryImptBillData> iterator = rowDatas.iterator(); iterator.hasNext(); ) {
            EntryImptBillData next = iterator.next();
            JSONObject entityData = next.getData();
            JSONObject appRemEntry = (JSONObject) entityData.get("apprementry");
            // String.valueOf turns a missing value into the text null, which is then used as the
            // lookup number.
            String employeeNumber = String.valueOf(appRemEntry.get("empnumber"));
            Object eStartDate = appRemEntry.get("startdate");
            Date workstartdate;
            try {
                // A missing start date becomes the text null here, which fails to parse, so such a
                // row is dropped like any other unparsable date.
                workstartdate = HRDateTimeUtils.parseDate(String.valueOf(eStartDate));
            } catch (ParseException e) {
                //日期解析失败则移除该行
                iterator.remove();
                continue;
            }
            // The lookup uses both the number and the parsed start date; a row with no matching
            // employee is dropped.
            DynamicObject employee = service.queryEmployee(employeeNumber, workstartdate);
            if (HRObjectUtils.isEmpty(employee)) {
                iterator.remove();
                continue;
            }
            long employeeId = employee.getLong("id");
            //员工没有主任职则移除该行
            DynamicObject[] queryMainPosByEmployees = SihcEmpPosOrgRelService.getInstance().queryMainPosByEmployee(Lists.newArrayList(employeeId));
            if (ArrayUtils.isEmpty(queryMainPosByEmployees)) {
                iterator.remove();
                continue;
            }
            // Only the id is filled in, and the employee reference is set from the resolved record
            // rather than from any imported column. This is why employee is removed from the
            // header and skipped in validation.
            JSONObject jsonEmployee = new JSONObject();
            jsonEmployee.put("id", employee.getLong("id"));
            appRemEntry.put("employee", jsonEmployee);
            //任职时清空免职相关字段，否则清空任职相关字段
            String appRemType = appRemEntry.getString("appremtype");
            // Fields of the other direction are nulled so values typed into the sheet are not
            // carried into the row. Inside this branch, a method matching code 10 also clears the
            // post, organization and job fields.
            if (AppRemTypeEnum.getEnum("1").equals(appRemType)) {
                String appRemMethod = appRemEntry.getString("appremmethod");
                if (AppRemTypeEnum.getEnum("10").equals(appRemMethod)) {
                    appRemEntry.put("apostpattern", null);
                    appRemEntry.put("company", null);
                    appRemEntry.put("adminorg", null);
                    appRemEntry.put("position", null);
                    appRemEntry.put("job", null);
                    appRemEntry.put("ismainpost", null);
                }
                appRemEntry.put("rappointtype", null);
                appRemEntry.put("rapptreasongroup", null);
            } else {
                //选否的话，放空
                appRemEntry.put("aappointtype", null);
                appRemEntry.put("aapptreasongroup", null);
                // The method and post pattern are cleared in this branch too, so the post-pattern
                // checks below see null and leave job and position as imported.
                appRemEntry.put("appremmethod", null);
                appRemEntry.put("positionchangetype", null);
                appRemEntry.put("apostpattern", null);
                appRemEntry.put("cadrecategory", null);
            }
            String postpattern = appRemEntry.getString("apostpattern");
            //任职且岗职位任免方式为21时，放空职位
            if (AppRemTypeEnum.getEnum("21").equals(postpattern) && AppRemTypeEnum.getEnum("1").equals(appRemType)) {
                appRemEntry.put("job", null);
            }
            //任职且岗职位任免方式为22时，放空岗位
            else if (AppRemTypeEnum.getEnum("22").equals(postpattern) && AppRemTypeEnum.getEnum("1").equals(appRemType)) {
                appRemEntry.put("position", null);
            }
        }
        // Refreshes the entry on the form once, after all rows are processed.
        args.getFormView().updateView("apprementry");
    }

    @Override
    public void afterBackFillData(AfterBackFillDataEventArgs args) {
    }

    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
    }

    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        //这些字段不做模板校验
        List<String> ignoreField = Lists.newArrayListWithCapacity(16);
        ignoreField.add("empnumber");
        ignoreField.add("startdate");
        ignoreField.add("employee");
        args.setIgnoreValidateField(MapInitHelper.ofMap("apprementry", ignoreField));
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        //员工字段不做校验
        List<String> ignoreField = Lists.newArrayListWithCapacity(16);
        // Only employee is skipped at this stage, because beforeBackFillData fills it from the
        // resolved record rather than reading it from the sheet.
        ignoreField.add("employee");
        args.setIgnoreValidateField(MapInitHelper.ofMap("apprementry", ignoreField));
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // A new validator instance is created on each call and placed in the framework's custom
        // validator slot.
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new BatchAppRemImportValidator());
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // Only lookups not issued by the import itself are restricted, so matching imported
        // numbers against these base data still works.
        if (!args.isImportInvoke()) {
            String fieldId = args.getFieldId();
            if (HRStringUtils.equals(fieldId, "company") || HRStringUtils.equals(fieldId, "adminorg") || HRStringUtils.equals(fieldId, "job") || HRStringUtils.equals(fieldId, "position") || HRStringUtils.equals(fieldId, "jobgrade") || HRStringUtils.equals(fieldId, "joblevel")) {
                //非导入调用时，使这些字段的查询不返回数据
                List<QFilter> list = args.arrayToList(args.getFilters());
                // 1 <> 1 is never true, so the added condition empties the result while the
                // existing filters are kept.
                QFilter filter = new QFilter("1", "<>", 1);
                list.add(filter);
                args.setFilters(list.toArray(new QFilter[0]));
            }
        }
    }

    /**
     * 移除不需要导入的字段
     */
    private Set<String> getRemoveFields() {
        // Header keys dropped by beforeCreateHeaderColumn, built fresh on each call. Only the keys
        // actually found in the header count toward the amount subtracted from every remaining
        // column's seq.
        Set<String> sets = Sets.newHashSetWithExpectedSize(16);
        //员工
        sets.add("employee");
        sets.add("submitstatus");
        sets.add("failreason");
        sets.add("apprementry_id");
        sets.add("rempposorgrelid");
        sets.add("rdepemp");
        return sets;
    }

    private void setComment(List<KeyValue> headerWriterFormats) {
        Map<String, String> commentMessage = getCommentMessage();
        for (KeyValue headerWriterFormat : headerWriterFormats) {
            // Keys are matched exactly, so a header key must equal a map key such as
            // company.number in full; columns with no entry are left unchanged.
            String key = headerWriterFormat.getKey();
            if (commentMessage.containsKey(key)) {
                // Assumes the column carries a FieldHeaderWriterFormat as its first extend
                // element; the hint is written onto that object in place.
                FieldHeaderWriterFormat format = (FieldHeaderWriterFormat) headerWriterFormat.getExtend()[0];
                format.setComment(commentMessage.get(key));
            }
        }
    }

    private Map<String, String> getCommentMessage() {
        // Built anew on each call. Several fields share one resource key and so get the same hint
        // text.
        Map<String, String> result = Maps.newHashMapWithExpectedSize(16);
        result.put("positionchangetype", ResManager.loadKDString("拟任/拟免为任职时必填。", "BatchAppRemImportPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
        result.put("appremmethod", ResManager.loadKDString("拟任/拟免为任职时必填。", "BatchAppRemImportPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
        result.put("apostpattern", ResManager.loadKDString("任免方式为基于岗职位任免时必填。", "BatchAppRemImportPlugin_3", "sihc-soecadm-formplugin", new Object[0]));
        result.put("company.number", ResManager.loadKDString("拟任/拟免为任职且任免方式为基于岗职位任免时必填；\n拟任/拟免为免职时必填。", "BatchAppRemImportPlugin_4", "sihc-soecadm-formplugin", new Object[0]));
        result.put("adminorg.number", ResManager.loadKDString("拟任/拟免为任职且任免方式为基于岗职位任免时必填；\n拟任/拟免为免职时必填。", "BatchAppRemImportPlugin_4", "sihc-soecadm-formplugin", new Object[0]));
        result.put("position.number", ResManager.loadKDString("岗位/职位任免为岗位时必填。", "BatchAppRemImportPlugin_5", "sihc-soecadm-formplugin", new Object[0]));
        result.put("job.number", ResManager.loadKDString("岗位/职位任免为职位时必填。", "BatchAppRemImportPlugin_6", "sihc-soecadm-formplugin", new Object[0]));
        result.put("stposition.number", ResManager.loadKDString("岗位/职位任免为标准岗位时必填。", "BatchAppRemImportPlugin_7", "sihc-soecadm-formplugin", new Object[0]));
        result.put("jobgrade.number", ResManager.loadKDString("拟任/拟免为任职且任免方式为基于岗职位任免时必填。", "BatchAppRemImportPlugin_8", "sihc-soecadm-formplugin", new Object[0]));
        result.put("joblevel.number", ResManager.loadKDString("拟任/拟免为任职且任免方式为基于岗职位任免时必填。", "BatchAppRemImportPlugin_8", "sihc-soecadm-formplugin", new Object[0]));
        result.put("cadrecategory", ResManager.loadKDString("拟任/拟免为任职时必填。", "BatchAppRemImportPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
        result.put("postype", ResManager.loadKDString("拟任/拟免为任职且任免方式为基于岗职位任免时必填。", "BatchAppRemImportPlugin_9", "sihc-soecadm-formplugin", new Object[0]));
        result.put("ismainpost", ResManager.loadKDString("拟任/拟免为任职且任免方式为基于岗职位任免时必填。", "BatchAppRemImportPlugin_9", "sihc-soecadm-formplugin", new Object[0]));
        result.put("aappointtype", ResManager.loadKDString("拟任/拟免为任职时必填。", "BatchAppRemImportPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
        result.put("aapptreasongroup", ResManager.loadKDString("拟任/拟免为任职时必填。", "BatchAppRemImportPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
        result.put("rappointtype", ResManager.loadKDString("拟任/拟免为免职时必填。", "BatchAppRemImportPlugin_10", "sihc-soecadm-formplugin", new Object[0]));
        result.put("rapptreasongroup", ResManager.loadKDString("拟任/拟免为免职时必填。", "BatchAppRemImportPlugin_10", "sihc-soecadm-formplugin", new Object[0]));
        return result;
    }
}
