/*
 * Shows employee head portraits in a bill list. A custom list data provider widens each page's row
 * type with an "employee" reference and a "headsculpture" picture field, then fills "employee" by
 * looking the page's bill ids up in the list's own entity. beforePackageData then copies each
 * employee's portrait string into that row's "headsculpture".
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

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

public final class HeadSculpturePlugin extends HRCoreBaseBillList {


    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection collection = e.getPageData();
        // Rows whose "employee" is not a loaded DynamicObject, or whose portrait string is empty,
        // keep "headsculpture" unchanged.
        collection.forEach(temp -> {
            Object personObj = temp.get("employee");
            if (personObj instanceof DynamicObject) {
                DynamicObject employee = temp.getDynamicObject("employee");
                if (employee != null && !StringUtils.isEmpty(employee.getString("headsculpture"))) {
                    temp.set("headsculpture", employee.getString("headsculpture"));
                }
            }
        });

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The base provider loads the page first; the two extra properties are then added
                // to the type of the loaded rows.
                DynamicObjectCollection data = super.getData(start, limit);

                // 添加一个头像字段
                PictureProp headsculpture = new PictureProp();
                // Image key for rows that get no portrait.
                headsculpture.setDefaultImgKey("/images/pc/emotion/default_person_82_82.png");
                headsculpture.setName("headsculpture");
                data.getDynamicObjectType().addProperty(headsculpture);

                // 添加一个基础资料字段
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setName("employee");
                basedataProp.setComplexType(EntityMetadataCache.getDataEntityType("hrpi_employee"));
                // The employee field is not read by the page query itself; it starts at 0 and is
                // filled by the query below.
                basedataProp.setDbIgnore(true);
                basedataProp.setRefIdPropName("hrpi_employee_id");
                basedataProp.setDefaultValue(0);
                data.getDynamicObjectType().addProperty(basedataProp);

                // 获取任免人员信息
                String name = this.getEntityType().getName();
                // One query per page fetches id and employee for exactly the bill ids on that
                // page.
                DynamicObject[] query = HRBaseServiceHelper.create(name)
                        .query("id,employee", new QFilter("id", "in",
                                data.stream().map(dy -> dy.get("id")).collect(Collectors.toList())).toArray());

                // 按单据id匹配，将人员数据回填至列表数据
                data.forEach(dy -> {
                    // Each row scans the query result for its own id; a row with no match keeps
                    // its default employee.
                    Arrays.stream(query)
                            .filter(que -> que.getLong("id") == dy.getLong("id"))
                            .findFirst()
                            .ifPresent(qry -> dy.set("employee", qry.get("employee")));
                });
                return data;
            }
        });
    }
}
