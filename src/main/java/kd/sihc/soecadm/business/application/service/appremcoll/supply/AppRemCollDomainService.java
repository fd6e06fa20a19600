/*
 * Finds the latest effect date among finished collaboration records through the repository. It
 * packs that date, with each record's id, name and own effect date, into DateValidateDTO objects
 * for date checks. The two DTO builders differ only in their source: stored records read fullname,
 * while form entry rows read name. Both builders call the per-person overload, which limits the
 * query to the person and excludes the record itself. That overload then delegates to the filter
 * overload, which adds the finished status and takes the maximum.
 */
package kd.sihc.soecadm.business.application.service.appremcoll.supply;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;

/**
 * 任免协作单领域服务
 */
public class AppRemCollDomainService {

    /**
     * 已完成的任免协作单状态
     */
    private static final String STATUS_FINISHED = "1";

    /**
     * 按主键加载任免协作单的全部信息
     *
     * @param appRemCollId 主键
     * @return 任免协作单，不存在时为 null
     */
    public DynamicObject getAllApprenCollInfo(Long appRemCollId) {
        DynamicObject[] appRemColls = AppRemCollRepository.getInstance().loadDynamicObjectArray(new Object[]{appRemCollId});
        // Only the first loaded record is used; an empty result gives null.
        return appRemColls.length == 0 ? null : appRemColls[0];
    }

    /**
     * 由任免协作单生成日期比较参数
     *
     * @param appRemCollList 任免协作单
     * @return 日期比较参数
     */
    public List<DateValidateDTO> generateDateValidateDto(List<DynamicObject> appRemCollList) {
        return appRemCollList.stream()
                .map(appRemColl -> new DateValidateDTO(appRemColl.getLong("id"), appRemColl.getString("fullname"),
                        appRemColl.getDate("effectdate"),
                        getLatestFinishEffectDate(appRemColl.getLong("appremper.id"), appRemColl.getLong("id"))))
                .collect(Collectors.toList());
    }

    /**
     * 由录入界面的分录行生成日期比较参数，行上的 id 为任免协作单主键
     *
     * @param entryEntityList 分录行
     * @return 日期比较参数
     */
    public List<DateValidateDTO> generateEntityDateValidateDto(DynamicObjectCollection entryEntityList) {
        return entryEntityList.stream()
                .map(row -> new DateValidateDTO(row.getLong("id"), row.getString("name"), row.getDate("effectdate"),
                        getLatestFinishEffectDate(row.getLong("appremper.id"), row.getLong("id"))))
                .collect(Collectors.toList());
    }

    /**
     * 人员已完成的任免协作单中最晚的生效日期
     *
     * @param personId     任免人员
     * @param appRemCollId 排除的任免协作单
     * @return 最晚生效日期，没有时为 null
     */
    public Date getLatestFinishEffectDate(long personId, long appRemCollId) {
        // A zero person id returns null without querying.
        if (personId == 0L) {
            return null;
        }
        // Excluding the record's own id keeps its own finished state from counting.
        return getLatestFinishEffectDate(new QFilter("appremper", "=", personId).and("id", "!=", appRemCollId));
    }

    /**
     * 满足条件的已完成任免协作单中最晚的生效日期
     *
     * @param filter 任免协作单的条件（不含状态，已完成的条件追加在其后）
     * @return 最晚生效日期，没有时为 null
     */
    public Date getLatestFinishEffectDate(QFilter filter) {
        // The finished status is joined onto the caller's filter here, so callers pass only their
        // own criteria.
        filter.and("status", "=", STATUS_FINISHED);
        // Null effect dates are dropped before taking the maximum; with no remaining dates, the
        // result is null.
        return Arrays.stream(AppRemCollRepository.getInstance().query(new QFilter[]{filter}))
                .map(appRemColl -> appRemColl.getDate("effectdate"))
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElse(null);
    }
}
