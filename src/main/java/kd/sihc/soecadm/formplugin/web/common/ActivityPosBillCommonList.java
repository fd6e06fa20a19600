/*
 * Drives the list page for position-level activity bills. It mirrors the activity-bill list, but
 * the org check is on the bill's own "adminorg" field. Columns and the SLA column are handed to
 * DynamicCalcColumn. The list filter keeps operatestatus "1" and widens "adminorg" permission
 * filters with adminorg 0. Before any operation, the data-permission check is skipped when no
 * selected bill has an admin org.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

public final class ActivityPosBillCommonList extends HRCoreBaseBillList implements DynamicCalcColumn{

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        fixColumn(args);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        calcSlaColumn(e);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        Boolean isFromTrackPage = (Boolean)getView().getFormShowParameter().getCustomParam("isTrackDetails");
        // A null parameter counts as false, and that check keeps a missing value from being
        // unboxed.
        if (Objects.nonNull(isFromTrackPage) && isFromTrackPage) {
            getView().setVisible(Boolean.FALSE, "tblclose",  "tbl_close", "close");
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        event.getQFilters().add(new QFilter("operatestatus", "=",
            "1"));
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        if(dataPermQFilters.size() > 0) {
            for (QFilter qFilter : dataPermQFilters) {
                // Here the bill's own adminorg is both the permission property and the one
                // widened. For example, "adminorg in (A)" becomes "adminorg in (A) OR adminorg =
                // 0".
                if (qFilter != null && qFilter.getProperty().equals("adminorg")) {
                    qFilter.or(new QFilter("adminorg", "=", 0L));
                }
                // Nested filters on "adminorg" are widened the same way.
                if (qFilter != null) {
                    List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                    for (QFilter.QFilterNest nest : nests) {
                        if (nest.getFilter() != null && nest.getFilter().getProperty().equals("adminorg")) {
                            nest.getFilter().or(new QFilter("adminorg", "=", 0L));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Unlike the activity-bill list, every operation key runs this check, with none exempted.
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        List<Long> idList = listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        QFilter idFilter = new QFilter("id", "in",idList);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        // This is true only when bills were loaded, so selecting nothing leaves the permission
        // check on.
        boolean allWithoutAdminOrg = dynamicObjects.length > 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            // One bill with a non-empty adminorg is enough to keep the permission check.
            DynamicObject adminOrg = dynamicObject.getDynamicObject("adminorg");
            if (!HRObjectUtils.isEmpty(adminOrg)) {
                allWithoutAdminOrg = false;
                break;
            }
        }
        if (allWithoutAdminOrg) {
            formOperate.getOption().setVariableValue("skipCheckDataPermission",String.valueOf(true));
        }
    }

}
