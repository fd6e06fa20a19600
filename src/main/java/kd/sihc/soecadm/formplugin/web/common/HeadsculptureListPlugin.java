/*
 * Adds a person photo column to a bill list. The custom data provider adds a picture property and
 * an employee base-data property to each fetched page, then re-queries the page's ids to fill in
 * the employee reference. beforePackageData later copies that employee's headsculpture value into
 * the row's picture field. The provider must run first, since the copy step reads the employee it
 * attached.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

public final class HeadsculptureListPlugin extends HRCoreBaseBillList {

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection collection = e.getPageData();
        // Rows without an employee object, or whose employee has an empty headsculpture, keep the
        // picture property's default image.
        collection.forEach(row -> {
            Object personObj = row.get("employee");
            if (personObj instanceof DynamicObject) {
                DynamicObject employee = row.getDynamicObject("employee");
                if(employee==null||StringUtils.isEmpty(employee.getString("headsculpture"))){
                    return;
                }
                row.set("headsculpture",employee.getString("headsculpture"));
            }
        });
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                PictureProp headsculpture = new PictureProp();
                headsculpture.setDefaultImgKey("/images/pc/emotion/default_person_82_82.png");
                headsculpture.setName("headsculpture");
                // Both properties are added to the page's row type before any row is filled, so
                // the later set("headsculpture") and set("employee") calls have a target.
                data.getDynamicObjectType().addProperty(headsculpture);

                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setName("employee");
                basedataProp.setComplexType(EntityMetadataCache.getDataEntityType("hrpi_employee"));
                // The employee property exists only in memory and is ignored by the database. Its
                // reference id is held under hrpi_employee_id, with 0 as the default.
                basedataProp.setDbIgnore(true);
                basedataProp.setRefIdPropName("hrpi_employee_id");
                basedataProp.setDefaultValue(0);
                data.getDynamicObjectType().addProperty(basedataProp);

                String name = this.getEntityType().getName();
                // One query fetches id and employee for every id on the page. Each row is then
                // matched by id with a linear scan, and rows with no match keep the default
                // employee.
                DynamicObject[] query = HRBaseServiceHelper.create(name).query("id,employee", new QFilter("id","in",data.stream().map(dy -> dy.get("id")).collect(Collectors.toList())).toArray());

                data.forEach(dy->{
                    Arrays.stream(query).filter(que -> que.getLong("id") == dy.getLong("id")).findFirst().ifPresent(qry ->{
                        dy.set("employee",qry.get("employee"));
                    });
                });
                return data;
            }
        });
    }


}
