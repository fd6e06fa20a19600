// Stand-in for the sibling app's document-system integration: whether a publication system is
// integrated, read from the app parameters (soebs_appconfig) in the database.
package kd.sihc.soebs.business.domain.integration;

import kd.sihc.soebs.business.domain.config.AppConfigService;

public class IntegrateDocSysService {
    public static IntegrateDocSysService getInstance() {
        return new IntegrateDocSysService();
    }

    /** Whether a publication system is integrated: the configuration's isintegrationpubsys; no configuration, not. */
    public Boolean isIntegrationPubSys() {
        return AppConfigService.flag("isintegrationpubsys");
    }
}
