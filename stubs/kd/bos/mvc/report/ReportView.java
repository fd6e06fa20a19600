// Stand-in for the platform's report view: builds the filter from the fl_ fields, runs the data
// plug-in, packages each cell (merge breaks) and exports the rows.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import standin.Registry;
import standin.Transcript;

public class ReportView extends FormView {
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private String[] columns = new String[0];

    public ReportView(FormShowParameter param, FormView parent) {
        super(param, parent, param.getFormId());
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Runs the report with the filter fields' values and the given header filters. */
    public void search(List<QFilter> headFilters) {
        FilterInfo filter = new FilterInfo();
        for (String field : Registry.fieldsOf(formId).keySet()) {
            if (field.startsWith("fl_")) {
                filter.addFilterItem(field, model.getValue(field));
            }
        }
        filter.getHeadFilters().addAll(headFilters);
        List<String> mergeColumns = new ArrayList<>();
        // The stub only collects the merge columns to print them in the transcript and never
        // applies the sort and filter settings plug-ins add; the platform's report grid merges
        // those cells and applies those settings.
        fire(AbstractReportFormPlugin.class, p -> p.setMergeColums(mergeColumns));
        List<SortAndFilterEvent> sorts = new ArrayList<>();
        fire(AbstractReportFormPlugin.class, p -> p.setSortAndFilter(sorts));
        DataSet set;
        try {
            AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(Registry.form(formId).getString("data"))
                    .getDeclaredConstructor().newInstance();
            set = data.query(new ReportQueryParam(filter), null);
        } catch (Throwable e) {
            throw new IllegalStateException("report query failed", e);
        }
        columns = set.getRowMeta().getFieldNames();
        rows = new DynamicObjectCollection();
        int seq = 0;
        for (Row r : set) {
            DynamicObject row = new DynamicObject(formId);
            for (int i = 0; i < columns.length; i++) {
                row.values().put(columns[i], r.get(i));
            }
            row.values().put("fseq", ++seq);
            rows.add(row);
        }
        Transcript.add("report " + formId + ": " + rows.size() + " rows, merging " + mergeColumns);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            List<String> noMerge = new ArrayList<>();
            for (String column : columns) {
                Object value = row.values().get(column);
                PackageDataEvent e = new PackageDataEvent(new ReportColumn(column), row, i, value == null ? "" : value);
                fire(AbstractReportFormPlugin.class, p -> p.packageData(e));
                noMerge.addAll(e.getNoMergeKey());
            }
            Transcript.add("row " + Transcript.row(row) + (noMerge.isEmpty() ? "" : " breaks merge of " + noMerge));
        }
    }

    /** Ticks report rows by their sequence number. */
    public void selectRows(List<Integer> seqs) {
        ReportList list = getControl("reportlistap");
        list.getEntryState().put("selRows", new ArrayList<>(seqs));
    }

    /** Exports the rows: the plug-ins name the file and may trim the rows. */
    public void export() {
        List<String> names = new ArrayList<>();
        fire(AbstractReportFormPlugin.class, p -> p.setExcelName(names));
        DynamicObjectCollection data = new DynamicObjectCollection();
        data.addAll(rows);
        List<AbstractReportColumn> exportColumns = new ArrayList<>();
        for (String column : columns) {
            exportColumns.add(new ReportColumn(column));
        }
        // No file is written here, and plug-in changes to exportColumns are ignored: only rows the
        // plug-ins remove from data change what is recorded, whereas the platform writes the rows
        // to an Excel file under the chosen name.
        fire(AbstractReportFormPlugin.class, p -> p.preProcessExportData(exportColumns, data, new NumberFormatProvider()));
        List<Object> seqs = new ArrayList<>();
        for (DynamicObject row : data) {
            seqs.add(row.values().get("fseq"));
        }
        Transcript.add("export " + names + ": rows " + seqs);
    }
}
