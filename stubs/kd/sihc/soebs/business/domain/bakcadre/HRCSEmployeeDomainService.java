// Stand-in for the sibling app's employee domain service: employees (hrpi_employee) from the database.
package kd.sihc.soebs.business.domain.bakcadre;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSEmployeeDomainService {
    /** The employee with the number (empnumber) and start date (startdate), or null. */
    public DynamicObject queryEmployee(String number, Date startDate) {
        QFilter filter = new QFilter("empnumber", "=", number).and(new QFilter("startdate", "=", startDate));
        return new HRBaseServiceHelper("hrpi_employee").loadDynamicObject(filter);
    }
}
