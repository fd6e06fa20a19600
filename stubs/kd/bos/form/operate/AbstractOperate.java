// Stand-in for the platform's operation base: the operation key and name.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractOperate {
    public abstract String getOperateKey();

    public abstract LocaleString getOperateName();

    public abstract kd.bos.dataentity.OperateOption getOption();
}
