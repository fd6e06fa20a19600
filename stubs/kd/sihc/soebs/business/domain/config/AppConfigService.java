// Stand-in for the sibling app's configuration service: the app parameters (soebs_appconfig) from the database.
package kd.sihc.soebs.business.domain.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AppConfigService {
    public static AppConfigService getInstance() {
        return new AppConfigService();
    }

    /** Whether cadre files are switched off: the configuration's isclosecadrefile; no configuration, not off. */
    public Boolean getIsCloseCadrefile() {
        return flag("isclosecadrefile");
    }

    /** Whether publication batches are laid out from a template: the configuration's ispubtmpl; no configuration, not. */
    public Boolean getIsPubTmpl() {
        return flag("ispubtmpl");
    }

    /** A switch of the app parameters: the first configuration's field; no configuration, off. */
    public static boolean flag(String field) {
        DynamicObject[] config = new HRBaseServiceHelper("soebs_appconfig").loadDynamicObjectArray(new kd.bos.orm.query.QFilter[0]);
        return config.length > 0 && config[0].getBoolean(field);
    }
}
