/*
 * Singleton repository for appointment-removal collaboration bills in soecadm_appremcoll. Loads,
 * queries, saves and updates go straight to one HRBaseServiceHelper.
 */
package kd.sihc.soecadm.business.domain.repository.appremcoll;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免协作单仓储
 */
public final class AppRemCollRepository {

    private static final AppRemCollRepository INSTANCE = new AppRemCollRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("soecadm_appremcoll");

    /**
     * The private constructor leaves INSTANCE as the only object, reached through getInstance.
     */
    private AppRemCollRepository() {
    }

    public static AppRemCollRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按主键加载任免协作单
     *
     * @param ids 主键
     * @return 任免协作单
     */
    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return helper.loadDynamicObjectArray(ids);
    }

    /**
     * 按任免协作单主键查询
     *
     * @param appRemCollIdList 主键集合
     * @return 任免协作单
     */
    public DynamicObject[] queryByAppRemCollId(List<Long> appRemCollIdList) {
        // Loads through an id "in" filter on a Long list instead of by key array, so unknown ids
        // are just absent.
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", appRemCollIdList)});
    }

    /**
     * 按过滤条件查询任免协作单
     *
     * @param filters 过滤条件
     * @return 任免协作单
     */
    public DynamicObject[] query(QFilter[] filters) {
        return helper.loadDynamicObjectArray(filters);
    }

    public Object saveOne(DynamicObject appRemColl) {
        return helper.saveOne(appRemColl);
    }

    /**
     * save handles a batch in one call, and saveOne handles a single bill; each returns what the
     * helper returns.
     */
    public Object[] save(DynamicObject[] appRemColls) {
        return helper.save(appRemColls);
    }

    public void update(DynamicObject[] appRemColls) {
        helper.update(appRemColls);
    }
}
