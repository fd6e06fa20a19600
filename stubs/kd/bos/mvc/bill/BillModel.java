// Stand-in for the platform's bill model.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {
    public BillModel(String entityId) {
        super(entityId);
    }
}
