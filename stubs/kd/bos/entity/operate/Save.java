// Stand-in for the platform's save operation: a form operation with its own class, as the view creates it for the save key.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, String entityId, IFormView view, OperateOption option, ListSelectedRowCollection listSelectedData) {
        super(operateKey, entityId, view, option, listSelectedData);
    }
}
