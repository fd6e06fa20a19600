/*
 * Works out date rules for appointment/removal collaboration records, using the records passed in
 * together with finished or stored records from the repository. getEffectDateRange and
 * latestFullTimeExemptCollFinishTime both hand the search for the latest finished effect date to
 * the shared domain service. isNeedTempPosition pairs each main-post removal with a main-post
 * appointment for the same person on the same day. The private helpers supply the type/main-post
 * test and the day comparison used for that pairing.
 */
package kd.sihc.soecadm.business.application.service.appremcoll;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sihc.soecadm.business.application.service.appremcoll.supply.AppRemCollDomainService;
import kd.sihc.soecadm.business.domain.appremcoll.bo.AppRemCollEffectDateRange;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 任免协作单应用服务实现
 */
public class AppRemCollApplicationServiceImpl implements AppRemCollApplicationService {

    /**
     * Shared by the range and full-time removal lookups as the source of the latest finished
     * effect date.
     */
    private final AppRemCollDomainService appRemCollDomainService = new AppRemCollDomainService();

    /**
     * 生效日期不得早于该人员已完成任免协作的最晚生效日期；没有已完成的任免协作时不限制
     */
    @Override
    public List<AppRemCollEffectDateRange> getEffectDateRange(DynamicObject[] appRemColls) {
        // Only records that have a limit get an entry, so the result can be shorter than the
        // input; the upper bound is passed as null, meaning no maximum.
        List<AppRemCollEffectDateRange> rangeList = new ArrayList<>(appRemColls.length);
        for (DynamicObject appRemColl : appRemColls) {
            // The record's own id is excluded so that it never sets its own lower bound; a person
            // id of 0 yields null, so that record gets no range.
            Date minDate = appRemCollDomainService.getLatestFinishEffectDate(appRemColl.getLong("appremper.id"),
                    appRemColl.getLong("id"));
            if (minDate != null) {
                rangeList.add(new AppRemCollEffectDateRange(appRemColl.getLong("id"), minDate, null));
            }
        }
        return rangeList;
    }

    /**
     * 主任职的免职是否需要维护临时职位（免职暂挂）：同一人员没有同日生效的主任职任职时需要。
     * 只对主任职的免职单据给出结果，以单据主键为键。
     *
     * @param appRemColls 任免协作单（生效日期以传入的为准）
     * @param onlyGiven   true 只在传入的单据中找任职；false 也找该人员已存的其他任免协作单
     * @return 单据主键 -> 是否需要临时职位
     */
    public Map<Long, Boolean> isNeedTempPosition(DynamicObject[] appRemColls, boolean onlyGiven) {
        Map<Long, Boolean> needTempPosition = new LinkedHashMap<>(appRemColls.length);
        List<DynamicObject> mainRemoves = Arrays.stream(appRemColls)
                .filter(appRemColl -> isMainPost(appRemColl, AppRemTypeEnum.REMOVE))
                .collect(Collectors.toList());
        // With no main-post removals, the result is an empty map and no repository query runs.
        if (mainRemoves.isEmpty()) {
            return needTempPosition;
        }
        // 主任职的任职：传入的优先，其次为已存的
        Map<Long, DynamicObject> mainAppoints = new HashMap<>(16);
        // Stored main-post appointments are loaded only for the persons who have a main-post
        // removal.
        if (!onlyGiven) {
            Set<Long> personIds = mainRemoves.stream().map(appRemColl -> appRemColl.getLong("appremper.id"))
                    .collect(Collectors.toSet());
            QFilter filter = new QFilter("appremper", "in", personIds)
                    .and("type", "=", AppRemTypeEnum.APPOINT.getNumber())
                    .and("ismainpost", "=", "1");
            Arrays.stream(AppRemCollRepository.getInstance().query(new QFilter[]{filter}))
                    .forEach(appRemColl -> mainAppoints.put(appRemColl.getLong("id"), appRemColl));
        }
        // Given records are put after the stored ones, so a given record with the same id replaces
        // its stored copy and its unsaved effect date is the one compared.
        Arrays.stream(appRemColls).filter(appRemColl -> isMainPost(appRemColl, AppRemTypeEnum.APPOINT))
                .forEach(appRemColl -> mainAppoints.put(appRemColl.getLong("id"), appRemColl));

        for (DynamicObject remove : mainRemoves) {
            // Dates are compared by day only; a removal and an appointment for the same person at
            // 09:00 and 17:00 on one day match, so the removal gets false.
            boolean sameDayAppoint = mainAppoints.values().stream()
                    .anyMatch(appoint -> appoint.getLong("appremper.id") == remove.getLong("appremper.id")
                            && isSameDay(appoint.getDate("effectdate"), remove.getDate("effectdate")));
            // If either effect date is null, nothing matches, so that removal is marked as needing
            // a temporary position.
            needTempPosition.put(remove.getLong("id"), !sameDayAppoint);
        }
        return needTempPosition;
    }

    /**
     * 任免中全职岗位的免职协作已完成的最晚生效日期
     *
     * @param appRemIdList 任免主键
     * @return 最晚生效日期，没有时为 null
     */
    public Date latestFullTimeExemptCollFinishTime(List<Long> appRemIdList) {
        // Narrows to removals of the given appointments whose post type equals INT_ONETHOONE; the
        // finished status is added by the domain service.
        QFilter filter = new QFilter("appremid", "in", appRemIdList)
                .and("type", "=", AppRemTypeEnum.REMOVE.getNumber())
                .and("postype", "=", AppRemRegConstants.INT_ONETHOONE);
        return appRemCollDomainService.getLatestFinishEffectDate(filter);
    }

    private static boolean isMainPost(DynamicObject appRemColl, AppRemTypeEnum type) {
        // Both the type number and the main-post flag "1" are compared as strings.
        return type.getNumber().equals(appRemColl.getString("type")) && "1".equals(appRemColl.getString("ismainpost"));
    }

    private static boolean isSameDay(Date date, Date other) {
        // Null on either side gives false; truncating at DATE ignores the time of day.
        return date != null && other != null && DateUtils.truncatedEquals(date, other, Calendar.DATE);
    }
}
