/*
 * Default authorization-organization collector. It gathers the registration's business unit, each
 * organization on the appointment entries (aentryentity, aorg) and each on the removal entries
 * (rentryentity, rorg) into one ordered set of ids.
 */
package kd.sdk.sihc.soecadm.business.internal;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soecadm.business.extpoint.IAuthOrgCollectExtPlugin;

/**
 * 授权组织收集的默认实现：任免登记的业务组织，拟任职、拟免职的行政组织
 */
public class AuthOrgCollectExtSupport implements IAuthOrgCollectExtPlugin {

    @Override
    public Set<Long> beforeSaveAppRemRegGetAuthOrgs(DynamicObject appRemReg) {
        // LinkedHashSet drops repeated org ids and keeps first-seen order: registration org first,
        // then appointment rows, then removal rows.
        Set<Long> orgIds = new LinkedHashSet<>();
        addOrg(orgIds, appRemReg.getDynamicObject("org"));
        for (DynamicObject entry : appRemReg.getDynamicObjectCollection("aentryentity")) {
            addOrg(orgIds, entry.getDynamicObject("aorg"));
        }
        for (DynamicObject entry : appRemReg.getDynamicObjectCollection("rentryentity")) {
            addOrg(orgIds, entry.getDynamicObject("rorg"));
        }
        return orgIds;
    }

    private static void addOrg(Set<Long> orgIds, DynamicObject org) {
        if (org != null) {
            orgIds.add(org.getLong("id"));
        }
    }
}
