package kd.sdk.sihc.soecadm.business.extpoint;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：任免登记保存前收集授权组织
 */
public interface IAuthOrgCollectExtPlugin {

    /**
     * 任免登记保存前的授权组织
     *
     * @param appRemReg 任免登记
     * @return 授权组织id
     */
    Set<Long> beforeSaveAppRemRegGetAuthOrgs(DynamicObject appRemReg);
}
