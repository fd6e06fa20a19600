// Stand-in for the sibling app's assignment client: employment assignments (hrpi_depemp) from the database.
package kd.sihc.soebs.business.infrastructure.client;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IAssignmentWrapperService {
    static IAssignmentWrapperService getInstance() {
        return new IAssignmentWrapperService() {
        };
    }

    /** The assignments with the ids. */
    default DynamicObject[] queryAssignmentsByIds(List<Long> ids, String fields) {
        return new HRBaseServiceHelper("hrpi_depemp").queryOriginalArray("id," + fields, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
