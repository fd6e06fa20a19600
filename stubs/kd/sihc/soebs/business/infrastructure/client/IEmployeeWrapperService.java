// Stand-in for the sibling app's employee client: employees and their education rows from the database.
package kd.sihc.soebs.business.infrastructure.client;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IEmployeeWrapperService {
    static IEmployeeWrapperService getInstance() {
        return new IEmployeeWrapperService() {
        };
    }

    /** Whether the employee is on the job: its record (hrpi_employee) is in business status 1. */
    default boolean isOnJobByEmployeeId(long employeeId) {
        DynamicObject employee = queryEmployeeById(employeeId);
        return employee != null && "1".equals(employee.getString("businessstatus"));
    }

    /** The employee (hrpi_employee) with the id, or null. */
    default DynamicObject queryEmployeeById(long employeeId) {
        return new HRBaseServiceHelper("hrpi_employee").loadSingle(employeeId);
    }

    /** The education rows (hrpi_pereduexp) passing the filter. */
    default DynamicObject[] queryEmployeeEduExp(String fields, QFilter filter) {
        return new HRBaseServiceHelper("hrpi_pereduexp").query(fields, new QFilter[] {filter});
    }
}
