// Stand-in for the sibling app's post-relation service: employees' post relations (hrpi_empposorgrel) from the database.
package kd.sihc.soebs.business.application.external;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SihcEmpPosOrgRelService {
    public static SihcEmpPosOrgRelService getInstance() {
        return new SihcEmpPosOrgRelService();
    }

    /** The main posts (isprimary) in business status 1 of the employees. */
    public DynamicObject[] queryMainPosByEmployee(List<Long> employeeIds) {
        QFilter filter = new QFilter("employee.id", "in", employeeIds).and(new QFilter("isprimary", "=", true))
                .and(new QFilter("businessstatus", "=", "1"));
        return new HRBaseServiceHelper("hrpi_empposorgrel").loadDynamicObjectArray(new QFilter[] {filter});
    }
}
