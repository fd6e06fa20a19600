// Stand-in for the sibling app's outside-parameter configuration, read from its table in the database.
package kd.sihc.soebs.business.application.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OutParamConfigService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("soebs_outparamconfig");

    /**
     * The configured value of a parameter: the referenced object when the row names an entity
     * (paramentity) for its value, else the value as stored; null when the parameter is not set.
     */
    public Object getConfigParamVal(String paramKey) {
        DynamicObject config = helper.loadDynamicObject(new QFilter("number", "=", paramKey));
        if (config == null) {
            return null;
        }
        String entity = config.getString("paramentity");
        if (entity.isEmpty()) {
            return config.get("paramval");
        }
        return new HRBaseServiceHelper(entity).loadSingle(config.getString("paramval"));
    }
}
