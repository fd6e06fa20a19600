// Stand-in for the multi-entry export framework's engine: the form's entry-export operation
// (export_entrydata_hr), then the export plug-ins registered on the form ("export" in forms.json) in
// its order: context, header, the rows about to be written; prints the file, columns and rows.
package kd.hrmp.hies.multientry.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hies.common.dto.KeyValue;
import kd.hrmp.hies.multientry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.HREntryExportPlugin;
import standin.Registry;
import standin.Transcript;

public final class EntryExportEngine {
    private static final String OPERATION = "export_entrydata_hr";

    private EntryExportEngine() {
    }

    /**
     * Exports the rows of an entry of an open form. A field of type password is written as the page
     * shows it, masked.
     */
    public static void exportRows(IFormView view, String entry) {
        if (!view.invokeOperation(OPERATION).isSuccess()) {
            return;
        }
        List<HREntryExportPlugin> plugins = new ArrayList<>();
        JSONArray names = Registry.form(view.getFormId()).getJSONArray("export");
        for (Object name : names == null ? new JSONArray() : names) {
            try {
                plugins.add((HREntryExportPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("export plug-in not loadable: " + name, e);
            }
        }
        String formName = Registry.form(view.getFormId()).getString("name");
        AfterInitContextArgs context = new AfterInitContextArgs(view.getModel(), formName == null ? view.getFormId() : formName);
        plugins.forEach(p -> p.afterInitContext(context));
        Transcript.add("export file " + context.getFileName());

        Map<String, String> fields = Registry.fieldsOf(entry);
        List<KeyValue> columns = new ArrayList<>();
        columns.add(new KeyValue(entry + "_id", entry + "_id", new Object[0], 0));
        for (String field : fields.keySet()) {
            columns.add(new KeyValue(field, field, new Object[0], columns.size()));
        }
        LinkedHashMap<String, List<KeyValue>> captions = new LinkedHashMap<>();
        captions.put(entry, columns);
        BeforeCreateHeaderColumnEventArgs header = new BeforeCreateHeaderColumnEventArgs(captions);
        plugins.forEach(p -> p.beforeCreateHeaderColumn(header));
        List<KeyValue> written = new ArrayList<>(header.getFieldCaptions().get(entry));
        written.sort(Comparator.comparing(KeyValue::getSeq));
        for (KeyValue column : written) {
            Transcript.add("export column " + column.getSeq() + " " + column.getKey());
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            Map<String, Object> cells = new LinkedHashMap<>();
            cells.put(entry + "_id", cell(row.getPkValue()));
            for (String field : fields.keySet()) {
                cells.put(field, cell("password".equals(fields.get(field)) && row.get(field) != null ? "******" : row.get(field)));
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("cells", cells);
            rows.add(out);
        }
        plugins.forEach(p -> p.beforeWriteData(new BeforeWriteDataEventArgs(rows, view.getModel())));
        for (int i = 0; i < rows.size(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> cells = (Map<String, Map<String, Object>>) rows.get(i).get("cells");
            StringBuilder line = new StringBuilder("export row " + (i + 1) + ":");
            for (KeyValue column : written) {
                line.append(' ').append(column.getKey()).append('=').append(Transcript.show(cells.get(column.getKey()).get("val")));
            }
            Transcript.add(line.toString());
        }
    }

    private static Map<String, Object> cell(Object value) {
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("val", value);
        return cell;
    }
}
