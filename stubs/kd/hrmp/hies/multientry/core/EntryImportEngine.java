// Stand-in for the multi-entry import framework's engine: imports sheet rows into an entry of an open
// form, calling the import plug-ins registered on the form ("import" in forms.json) in its order.
package kd.hrmp.hies.multientry.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.dto.KeyValue;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.dto.FieldHeaderWriterFormat;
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
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;
import standin.Db;
import standin.Registry;
import standin.Transcript;

public final class EntryImportEngine {
    private final IFormView view;
    private final String entry;
    private final Map<String, String> fields;
    private final List<HREntryImportPlugin> plugins = new ArrayList<>();
    private final ImportLog log = new ImportLog();

    private EntryImportEngine(IFormView view, String entry) {
        this.view = view;
        this.entry = entry;
        this.fields = Registry.fieldsOf(entry);
        JSONArray names = Registry.form(view.getFormId()).getJSONArray("import");
        for (Object name : names == null ? new JSONArray() : names) {
            try {
                plugins.add((HREntryImportPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("import plug-in not loadable: " + name, e);
            }
        }
    }

    /**
     * Context, template, template check, validators before the reference matching, the matching,
     * validators after it, back-fill onto the entry; rows with an error logged are not imported.
     */
    public static void importRows(IFormView view, String entry, JSONArray rows) {
        new EntryImportEngine(view, entry).run(rows);
    }

    private void run(JSONArray rows) {
        AfterInitContextArgs context = new AfterInitContextArgs();
        plugins.forEach(p -> p.afterInitContext(context));
        List<String> notMatched = context.getIgnoreValidateField().getOrDefault(entry, new ArrayList<>());
        createTemplate();
        BeforeTemplateValidateEventArgs check = new BeforeTemplateValidateEventArgs();
        plugins.forEach(p -> p.beforeTemplateValidate(check));
        List<String> extraColumns = check.getIgnoreValidateField().getOrDefault(entry, new ArrayList<>());
        for (Object row : rows) {
            for (String column : ((JSONObject) row).keySet()) {
                if (!fields.containsKey(column) && !extraColumns.contains(column)) {
                    Transcript.add("import refused: column " + column + " is not in the template of " + entry);
                    return;
                }
            }
        }
        List<EntryImptBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = new JSONObject(new LinkedHashMap<>());
            data.put(entry, rows.getJSONObject(i).clone());
            bills.add(new EntryImptBillData(data, entry, i + 1, i + 1));
        }
        BeforeInitValidatorEventArgs validators = new BeforeInitValidatorEventArgs();
        plugins.forEach(p -> p.beforeInitValidator(validators));
        validate(validators, ValidatorOrderEnum.BEFORE, bills);
        matchReferences(bills, notMatched);
        plugins.forEach(p -> p.afterF7Matched(new AfterF7MatchedEventArgs(bills)));
        validate(validators, ValidatorOrderEnum.AFTER, bills);
        BeforeBackFillDataEventArgs fill = new BeforeBackFillDataEventArgs(bills, view);
        plugins.forEach(p -> p.beforeBackFillData(fill));
        IDataModel model = view.getModel();
        model.beginInit();
        for (EntryImptBillData bill : fill.getRowData()) {
            int row = model.createNewEntryRow(entry);
            for (Map.Entry<String, Object> cell : bill.getData().getJSONObject(entry).entrySet()) {
                if (fields.containsKey(cell.getKey())) {
                    model.setValue(cell.getKey(), cellValue(cell.getKey(), cell.getValue()), row);
                }
            }
        }
        model.endInit();
        plugins.forEach(p -> p.afterBackFillData(new AfterBackFillDataEventArgs(fill.getRowData())));
        Transcript.add("imported " + fill.getRowData().size() + " of " + rows.size() + " rows into " + entry);
    }

    /**
     * The header columns (the entry's id, then its fields: a base data reference by its number, a
     * person reference (hrpi_) as one column of its own), then the reference data sheets.
     */
    private void createTemplate() {
        List<KeyValue> columns = new ArrayList<>();
        columns.add(new KeyValue(entry + "_id", entry + "_id", new Object[] {new FieldHeaderWriterFormat()}, 0));
        for (String field : fields.keySet()) {
            String ref = Registry.refEntity(entry, field);
            String key = ref == null || ref.startsWith("hrpi_") ? field : field + ".number";
            columns.add(new KeyValue(key, field, new Object[] {new FieldHeaderWriterFormat()}, columns.size()));
        }
        LinkedHashMap<String, List<KeyValue>> headers = new LinkedHashMap<>();
        headers.put(entry, columns);
        BeforeCreateHeaderColumnEventArgs headerArgs = new BeforeCreateHeaderColumnEventArgs(headers);
        plugins.forEach(p -> p.beforeCreateHeaderColumn(headerArgs));
        plugins.forEach(p -> p.beforeCreateTemplate(new BeforeCreateTemplateEventArgs()));
        List<KeyValue> template = new ArrayList<>(headerArgs.getHeaderWriterFormats().get(entry));
        template.sort(Comparator.comparing(KeyValue::getSeq));
        for (KeyValue column : template) {
            FieldHeaderWriterFormat format = (FieldHeaderWriterFormat) column.getExtend()[0];
            Transcript.add("template column " + column.getSeq() + " " + column.getKey() + " " + column.getName()
                    + (format.isMustInput() ? " mandatory" : "") + (format.getComment() == null ? "" : " hint: " + format.getComment().replace("\n", " ")));
        }
        for (KeyValue column : template) {
            String field = column.getKey().endsWith(".number") ? column.getKey().substring(0, column.getKey().length() - 7) : null;
            if (field != null) {
                int count = queryRef(field, Registry.refEntity(entry, field), new QFilter[0], false).size();
                Transcript.add("template reference data " + field + ": " + count + " rows");
            }
        }
    }

    private void validate(BeforeInitValidatorEventArgs validators, ValidatorOrderEnum role, List<EntryImptBillData> bills) {
        for (AbstractEntryValidateHandler validator : validators.getValidators().values()) {
            if (validator.setValidatorRole() == role) {
                validator.validate(bills, log);
            }
        }
        dropFailed(bills);
    }

    /** The base data rows of a reference column, after the plug-ins narrowed the filters. */
    private List<kd.bos.dataentity.entity.DynamicObject> queryRef(String field, String ref, QFilter[] filters, boolean importInvoke) {
        BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(field, filters, importInvoke);
        plugins.forEach(p -> p.beforeQueryRefBd(args));
        return Db.load(ref, args.getFilters(), null);
    }

    /** Rows with a logged error go no further. */
    private void dropFailed(List<EntryImptBillData> bills) {
        bills.removeIf(bill -> log.hasError(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex()));
    }

    /** A reference given by number gets the id of the base data row with that number; none is an error of the row. */
    private void matchReferences(List<EntryImptBillData> bills, List<String> notMatched) {
        for (EntryImptBillData bill : bills) {
            List<String> errors = new ArrayList<>();
            JSONObject row = bill.getData().getJSONObject(entry);
            for (String field : row.keySet()) {
                String ref = Registry.refEntity(entry, field);
                Object value = row.get(field);
                if (ref == null || notMatched.contains(field) || !(value instanceof JSONObject)
                        || ((JSONObject) value).getString("number") == null) {
                    continue;
                }
                String number = ((JSONObject) value).getString("number");
                List<kd.bos.dataentity.entity.DynamicObject> found = queryRef(field, ref, new QFilter[] {new QFilter("number", "=", number)}, true);
                if (found.isEmpty()) {
                    errors.add(field + " " + number + " not found");
                } else {
                    ((JSONObject) value).put("id", found.get(0).getPkValue());
                }
            }
            if (!errors.isEmpty()) {
                log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), String.join("; ", errors));
            }
        }
        dropFailed(bills);
    }

    /** A cell as the entry holds it: a reference by its id, a multi-language text by its Chinese value. */
    private Object cellValue(String field, Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            return object.containsKey("id") ? object.get("id") : object.getString("zh_CN");
        }
        return Db.value(entry, field, value);
    }
}
