// Stand-in for the sibling app's document-system integration: whether a publication system is
// integrated, read from the app parameters (soebs_appconfig) in the database.
package kd.sihc.soebs.business.domain.integration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IntegrateDocSysService {
    public static IntegrateDocSysService getInstance() {
        return new IntegrateDocSysService();
    }

    /** Whether a publication system is integrated: the configuration's isintegrationpubsys; no configuration, not. */
    public Boolean isIntegrationPubSys() {
        DynamicObject[] config = new HRBaseServiceHelper("soebs_appconfig").loadDynamicObjectArray(new kd.bos.orm.query.QFilter[0]);
        return config.length > 0 && config[0].getBoolean("isintegrationpubsys");
    }
}
