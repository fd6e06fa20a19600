package kd.sihc.soecadm.business.domain.repository.common;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 通用仓储：按主键读取任意实体
 */
public final class CommonRepository {

    private CommonRepository() {
    }

    /**
     * 按主键加载单据（含分录）
     *
     * @param id           主键
     * @param entityNumber 实体编码
     * @return 单据，不存在时为 null
     */
    public static DynamicObject selectById(Long id, String entityNumber) {
        return new HRBaseServiceHelper(entityNumber).loadSingle(id);
    }

    /**
     * 按主键集合加载单据
     *
     * @param idList       主键集合
     * @param entityNumber 实体编码
     * @return 单据集合
     */
    public static List<DynamicObject> selectByIdList(List<Long> idList, String entityNumber) {
        return Arrays.asList(new HRBaseServiceHelper(entityNumber)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", idList)}));
    }
}
