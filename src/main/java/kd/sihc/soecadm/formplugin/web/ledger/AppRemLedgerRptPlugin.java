/*
 * Customizes the appointment and removal ledger report in four ways. It limits the fl_org filter's
 * F7 to organizations the current user is permitted for, and merges repeated cells in a fixed set
 * of person columns. It also names the Excel export after today's date and trims the export to the
 * selected rows. Cell merging is split between two methods: setMergeColums declares which columns
 * may merge, and packageData uses the page cache to remember the previous row's id and breaks
 * merges wherever the id changes.
 */
package kd.sihc.soecadm.formplugin.web.ledger;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public final class AppRemLedgerRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Columns whose adjacent equal cells are merged. The same names are the page cache keys that
     * packageData reads and writes, so both methods depend on this one list.
     */
    private static final List<String> COLUMN_LIST = Arrays.asList("fullname", "fullnumber", "gender", "birthday", "nativeplace", "politicalstatus",
        "education", "positionchangetype", "pubstartdate", "meettime", "appremtype", "org", "createtime");

    /**
     * Hooks this plugin into the fl_org filter field so beforeF7Select can narrow the
     * organizations it offers.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        final BasedataEdit org = this.getView().getControl("fl_org");
        org.addBeforeF7SelectListener(this);
    }

    /**
     * Runs as each cell is packaged, but only the id column does any work. For every merge column
     * it reads the id cached from the previously packaged row. When that id is non-empty and
     * differs from the current one, the column is added to the event's no-merge keys, so a
     * different record's cells are not merged into the previous block.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        final ReportColumn reportColumn = (ReportColumn) packageDataEvent.getSource();
        final String fieldKey = reportColumn.getFieldKey();
        if ("id".equals(fieldKey)) {
            String formatValue = packageDataEvent.getFormatValue().toString();
            Map<String, String> cacheMap = new HashMap<>();
            // Trace with ids packaged as 5, 5, 7: the first finds no cached value, the second
            // matches 5 and stays mergeable, and the third differs and marks every listed column
            // as no-merge.
            COLUMN_LIST.forEach(column -> {
                String columnValue = this.getPageCache().get(column);
                if (StringUtils.isNotEmpty(columnValue) && !columnValue.equals(formatValue)) {
                    packageDataEvent.getNoMergeKey().add(column);
                }
                cacheMap.put(column, formatValue);
            });
            // Stores the current id under every column key in one put, so the next id cell
            // compares against this row.
            this.getPageCache().put(cacheMap);
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
    }

    /**
     * Appends the person columns after whatever the base class already declared as mergeable.
     */
    @Override
    public void setMergeColums(List<String> columnList) {
        super.setMergeColums(columnList);
        columnList.addAll(COLUMN_LIST);
    }

    /**
     * Limits the fl_org F7 to organizations the current user holds permission for on the
     * soecadm_appremreg entity. The app id is resolved by PageUtils from the form's show parameter
     * together with soecadm.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String name = beforeF7SelectEvent.getProperty().getName();
        if ("fl_org".equals(name)) {
            final String appId = PageUtils.getCheckRightAppId(this.getView().getFormShowParameter(), "soecadm");
            final HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "25",
                appId, "soecadm_appremreg", "47150e89000000ac");
            // No filter is added when the lookup returns null or grants every organization;
            // otherwise only the permitted org ids can be picked.
            if (Objects.nonNull(result) && !result.hasAllOrgPerm()) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", result.getHasPermOrgs()));
            }
        }
    }

    /**
     * 设置excel名称
     *
     * @param list excel名称
     */
    @Override
    public void setExcelName(final List<String> list) {
        super.setExcelName(list);
        // The export name embeds today's date, formatted with the yyyyMMdd pattern, into the
        // localized name template.
        list.add(ResManager.loadKDString("任免台账-%s", "AppRemLedgerReportPlugin_0", "sihc-soecadm-formplugin", DateUtils.getLocalDateStr(new Date(), "yyyyMMdd")));
    }

    /**
     * Keeps only the rows the user selected in reportlistap, by matching each exported row's fseq
     * against the grid's selRows entry state.
     */
    @Override
    public void preProcessExportData(final List<AbstractReportColumn> exportColumns, final DynamicObjectCollection data,
                                     final NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
        final ReportList billList = this.getView().getControl("reportlistap");
        final List<Integer> selRowList = (List<Integer>) billList.getEntryState().get("selRows");
        // When data is empty or no row is selected the export is left as is, so selecting nothing
        // exports everything. Rows are removed through the iterator so the collection can be
        // pruned while it is being traversed.
        if (!data.isEmpty() && selRowList.size() > 0) {
            Iterator<DynamicObject> iterator = data.iterator();
            while (iterator.hasNext()) {
                DynamicObject dyo = iterator.next();
                int fSeq = (int) dyo.get("fseq");
                if (!selRowList.contains(fSeq)) {
                    iterator.remove();
                }
            }
        }
    }
}
