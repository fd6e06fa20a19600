/*
 * Fills the motionpjorperson list column with text built for each row from the motion's entries. A
 * custom ListDataProvider wraps each page load: after the default page data is fetched, it queries
 * the same ids again with extra entry fields. From those it builds a map from bill id string to
 * display text and stores it as JSON in the page cache under CACHE_MOTION_PJNAMES. packageData
 * reads that cache for every cell of the column, so it depends on getData having run for the
 * current page. Each page load overwrites the previous map.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.util.FieldMontageUtils;

/**
 * @Description 列表中动议对象列显示动态获取的名称
 */
public final class MotionPrePJAndPersonsListPlugin  extends HRCoreBaseBillList {

    private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE = ServiceFactory.getService(MotionPreQueryService.class);
    private static final String CACHE_MOTION_PJNAMES ="cache_motion_pjnames";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        IPageCache pageCache = this.getPageCache();
        // The anonymous provider keeps the pageCache captured here, because getData runs later
        // whenever the list requests a page.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                // Only the primary keys of the current page, so the extra query and the cached map
                // cover just the rows from start to start plus limit.
                List<Long> idCollect = data.stream().map(entry -> (Long) entry.getPkValue()).collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "in", idCollect);
                // Paths prefixed with soecadm_motmeetpjcard read rows of that entry; the
                // m-prefixed card fields are the ones FieldMontageUtils reads below.
                String selectProperties = "id,motiontype,motionmethod,mmotionrentry.mempposrel,"
                        + "soecadm_motmeetpjcard.mcadrecategory,soecadm_motmeetpjcard.madminorg,"
                        + "soecadm_motmeetpjcard.mmotiontypemode,soecadm_motmeetpjcard.mstposition,"
                        + "soecadm_motmeetpjcard.mposition,soecadm_motmeetpjcard.mjob";
                DynamicObject[] dynamicObjects = MOTIONPRE_QUERY_SERVICE.queryDynamicObjectsWithPropertiesByFilters(selectProperties,qFilter.toArray());
                Map<String,String> dealMotionPersonMap = new HashMap<>(16);
                // Each bill yields at most one map entry, keyed by its id as a string; packageData
                // looks up the same string form.
                Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                    String motionType = dynamicObject.getString("motiontype");
                    // Motion type 2 joins the mempposrel names of every mmotionrentry row,
                    // separated by a full-width comma.
                    if ("2".equals(motionType)){
                        DynamicObjectCollection mRCollection = dynamicObject.getDynamicObjectCollection("mmotionrentry");
                        String objsNames = FieldMontageUtils.getObjsNames(mRCollection, "mempposrel", "，");
                        dealMotionPersonMap.put(String.valueOf(dynamicObject.getLong("id")),objsNames);
                    }else{
                        String motionMethod = dynamicObject.getString("motionmethod");
                        DynamicObjectCollection mCollection = dynamicObject.getDynamicObjectCollection("soecadm_motmeetpjcard");
                        //交议人才范畴
                        if ("0".equals(motionMethod)){
                            // With motion method 0 only the first card row's mcadrecategory name
                            // is used; a bill with no card rows gets no map entry.
                            if (!CollectionUtils.isEmpty(mCollection)){
                                DynamicObject firstCard = mCollection.get(0);
                                dealMotionPersonMap.put(String.valueOf(dynamicObject.getLong("id")),firstCard.getString("mcadrecategory.name"));
                            }
                        }else {
                            // Any other method builds the text from the card rows with field
                            // prefix m.
                            String adminOrgNamesAndPJNames = FieldMontageUtils.getAdminOrgNamesAndPJNames(mCollection,"m");
                            dealMotionPersonMap.put(String.valueOf(dynamicObject.getLong("id")),adminOrgNamesAndPJNames);
                        }
                    }
                });
                // Stored as a JSON string because the page cache holds strings.
                pageCache.put(CACHE_MOTION_PJNAMES,SerializationUtils.toJsonString(dealMotionPersonMap));
                // The page data itself is returned unchanged; writing the cache is the only side
                // effect.
                return data;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent dataEvent) {
        super.packageData(dataEvent);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)dataEvent.getSource();
        String key = columnDesc.getKey();
        // Other columns keep the formatting applied by super.
        if (HRStringUtils.equals(key,"motionpjorperson")){
            String motionPjNames = this.getPageCache().get(CACHE_MOTION_PJNAMES);
            if (!HRStringUtils.isEmpty(motionPjNames)){
                // The JSON round trip gives a map keyed by string, so the row id is converted with
                // String.valueOf before lookup.
                Map<String,String> dealMotionPersonMap = SerializationUtils.fromJsonString(motionPjNames, Map.class);
                if (dealMotionPersonMap != null){
                    // A row with no map entry, such as a method 0 bill without card rows, gets a
                    // null format value.
                    dataEvent.setFormatValue(dealMotionPersonMap.get(String.valueOf(dataEvent.getRowData().getLong("id"))));
                }
            }
        }
    }
}
