// Stand-in for the platform's form operation: key, name, option, permission item and selected rows.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private final String operateKey;
    private final String entityId;
    private final IFormView view;
    private final OperateOption option;
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, String entityId, IFormView view, OperateOption option,
            ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.entityId = entityId;
        this.view = view;
        this.option = option;
        this.listSelectedData = listSelectedData;
    }

    @Override
    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        String name = standin.Registry.opName(entityId, operateKey);
        return new LocaleString(name);
    }

    public OperateOption getOption() {
        return option;
    }

    public String getPermissionItemId() {
        return standin.Registry.opPermission(entityId, operateKey);
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
