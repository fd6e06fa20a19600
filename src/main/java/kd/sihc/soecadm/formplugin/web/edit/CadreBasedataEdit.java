/*
 * Fills a cadre dropdown (F7 field) from soebs_cadrefile records and handles the choice the user
 * makes in it. getLookUpList checks the field setup and builds a fuzzy search on employee number
 * and name. The search is limited by a permission filter, businessstatus 1 and iscurrentversion 1,
 * then trimmed to a page, passed to fuzzy-search listeners and masked for privacy fields. The
 * result is sent to the client's setLookUpListValue. setItemByIdFromClient loads the chosen record
 * by id, writes it to the model and the client, then fires the after-F7-select listeners with that
 * id.
 */
package kd.sihc.soecadm.formplugin.web.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.edit.QueryEdit;
import kd.bos.filter.helper.BaseDataSearchHelper;
import kd.bos.filter.helper.QueryLookUpdataParameter;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.application.external.SihcHRCSDataPermissionService;

/**
 * 功能：干部台账卡片中申请人基础资料单据
 */
public class CadreBasedataEdit extends QueryEdit{
    /**
     * Span type given to EntityTracer around each listener call, so every listener invocation is
     * traced under its class name and method.
     */
    private static final String SPAN_TYPE_PLUGIN = "plugin";

    /**
     * 收集需要查询下拉列表数据的查询条件
     */
    public void getLookUpList(List<Object> args) {
        // 基础资料基类是否为空校验
        checkNullException();
        // checkNullException has already run, so a misconfigured field throws even when args is
        // null; a null args list then sends nothing to the client.
        if (args != null) {
            // 获取基础资料实体类型
            BasedataEntityType dt = getMainEntityType();
            // Without an entity type the client still gets a reply, an empty map that
            // lookUpListInvokeCus only adds the row key to, so the dropdown is answered rather
            // than left pending.
            if (dt == null) {
                lookUpListInvokeCus(new HashMap<>());
                return;
            }
            // args[1] holds the search text; the whole args list is echoed back to the client
            // under "args".
            Map<String, Object> data = getLookUpData(args, dt);
            // 调用客户端方法加载数据
            lookUpListInvokeCus(data);
        }
    }

    /**
     * 点击查看链接后，修改值。
     * 先修改界面字段值，再将整个值对象设入到内存。
     *
     * @param args args[0]是需要变化的值ID
     */
    public void setItemByIdFromClient(List<Object> args) {
        // Returns without change when args is null or its first element is blank.
        if (args == null || !StringUtils.isNotBlank(args.get(0))) {
            return;
        }
        Object pk = args.get(0);
        // 修改下拉框当前显示值，同时记录其ID到字段
        setItemValueByID(pk, 0, null);
        // 触发手工设值后事件
        AfterF7SelectEvent afterF7SelectEvent = new AfterF7SelectEvent(this, "", 0);
        // The listeners get the raw id the client sent as their only input value.
        List<Object> inputValues = new ArrayList<>();
        inputValues.add(args.get(0));
        afterF7SelectEvent.setInputValues(inputValues);
        fireAfterF7SelectListeners(afterF7SelectEvent);
    }

    /**
     * 后F7事件触发方法
     * @param afterF7SelectEvent   触发事件的参数
     */
    private void fireAfterF7SelectListeners(AfterF7SelectEvent afterF7SelectEvent) {
        // afterF7SelectListeners is null when no listener has been registered.
        if (afterF7SelectListeners != null) {
            for (AfterF7SelectListener l:afterF7SelectListeners) {
                // try-with-resources closes the span even if a listener throws; the exception
                // still propagates and the remaining listeners are skipped.
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, l.getClass()
                        .getName() + ".afterF7Select")) {
                    l.afterF7Select(afterF7SelectEvent);
                }
            }
        }
    }

    /**
     * 按ID从干部档案加载数据并设值，未找到时交由父类处理
     */
    @Override
    protected void setItemValueByID(Object pk, int index, List<QFilter> baseQFilters) {
        // A new helper bound to soebs_cadrefile is created on each call and loads a single record
        // by primary key.
        HRBaseServiceHelper cadreFileHelper = new HRBaseServiceHelper("soebs_cadrefile");
        DynamicObject itemBySearch = cadreFileHelper.loadSingle(pk);
        if (itemBySearch != null) {
            getDataModel().setValue(getKey(), itemBySearch);
            // The client shows the array in this order: id, employee name, employee number.
            Object[] returnValue = {pk, itemBySearch.getString("employee.name"), itemBySearch.getString("employee.empnumber")};
            clientViewProxy.setFieldProperty(getKey(), "v", returnValue);
        } else {
            // When no cadre file has this id, the parent's lookup runs with the same arguments.
            super.setItemValueByID(pk, index, baseQFilters);
        }
    }

    /**
     * 补全下拉框需要查询的参数，并调用BaseDataSearchHelper.queryLookUpData()方法获得数据并进行脱敏
     */
    private Map<String, Object> getLookUpData(List<Object> args, BasedataEntityType dt) {
        // start = 1 is the position of the search text in args; the copy loop below begins at
        // start - 1, that is at row 0.
        int start = 1;
        String searchKey = (String) args.get(start);
        FuzzySearch setting = new FuzzySearch();
        // 设置模糊查询字段：工号、姓名、ID
        ParameterHelper.addItem(setting, "employee.empnumber",
                ResManager.loadKDString("工号", "CadreBasedataEdit_0", "sihc-soecadm-formplugin", new Object[0]),
                156.0F, true);
        ParameterHelper.addItem(setting, "employee.name",
                ResManager.loadKDString("姓名", "CadreBasedataEdit_1", "sihc-soecadm-formplugin", new Object[0]),
                156.0F, true);
        // The masking loop below pairs the i-th combo-list column with the i-th value of each row,
        // so the order of these addItem calls matters.
        ParameterHelper.addItem(setting, "id", "ID", 0.0F, -1, 0, false);
        // 模糊查询列表数据一页展现的记录数
        int top;
        // 当前行索引为0时每页数量为pageSize
        if (getCurrentRowIndex() == 0) {
            top = setting.getPageSize();
        } else {
            //否则默认为10
            top = 10;
        }
        // 下拉列表返回需要展现的字段
        List<String> showFields = setting.getComboListFields().stream().map(ShowColumn::getId)
                .distinct().collect(Collectors.toList());
        // 获得需要查询的字段索引
        Map<String, Integer> fieldsIndexMap = new HashMap<>();
        // Fills fieldsIndexMap with the query position of each shown field; createShowColumns uses
        // the same map.
        getFieldIndexMap(dt, showFields, fieldsIndexMap);
        // 获得查询条件
        String searchText = searchKey.trim();
        List<String> searchFields = setting.getSearchFields();
        QFilter searchFilter = BaseDataSearchHelper.getSearchFilter(searchText, searchFields, dt.getName());
        ListShowParameter para = createAndSetListShowParameter("getLookUpList");
        // Both branches end with the same three conditions: permission, businessstatus 1 and
        // current version. The else branch covers a null search filter by starting from the status
        // condition instead.
        if (searchFilter != null) {
            SihcHRCSDataPermissionService service = new SihcHRCSDataPermissionService();
            // The permission filter is built for the current user, the check-right app of the
            // shown form, and the soebs_cadrefile entity.
            QFilter permissionQFilter = service.getPermissionQFilter(new Object[]{RequestContext.get().getCurrUserId(),getView().getFormShowParameter().getCheckRightAppId(),
                    "soebs_cadrefile","47150e89000000ac",Collections.emptyMap()});
            searchFilter.and(permissionQFilter);
            searchFilter.and(new QFilter("businessstatus", "=","1"));
            searchFilter.and(new QFilter("iscurrentversion", "=","1"));
        } else {
            searchFilter = new QFilter("businessstatus", "=","1");
            searchFilter.and(new QFilter("iscurrentversion", "=","1"));
            SihcHRCSDataPermissionService service = new SihcHRCSDataPermissionService();
            QFilter permissionQFilter = service.getPermissionQFilter(new Object[]{RequestContext.get().getCurrUserId(),getView().getFormShowParameter().getCheckRightAppId(),
                    "soebs_cadrefile","47150e89000000ac",Collections.emptyMap()});
            searchFilter.and(permissionQFilter);
        }
        // Results are sorted by rule sort number, then by user sort number.
        para.getListFilterParameter().setOrderBy("rulesortnum asc,usersortnum asc");
        para.getListFilterParameter().getQFilters().add(searchFilter);
        QueryLookUpdataParameter queryLookUpdataParameter = new QueryLookUpdataParameter(dt, searchFields, showFields,
                searchText, 0, top, fieldsIndexMap);
        queryLookUpdataParameter.setPara(para);
        queryLookUpdataParameter.setDefaultSort(setting.isDefaultSort());
        BaseDataSearchHelper baseDataSearchHelper = new BaseDataSearchHelper(queryLookUpdataParameter);
        // 参数准备完毕，调用查询方法返回数据
        List<Object> allData = baseDataSearchHelper.queryLookUpdata();
        List<Object> queryData = new ArrayList<>();
        boolean hasNext = false;
        // 如果返回结果等于top的条数，则说明至少还存在1条数据
        if (!allData.isEmpty()) {
            // A full page means at least one more record exists, so the last row is dropped and
            // next is flagged. With top = 10, 10 rows keep 9 with next = true, while 7 rows keep
            // all 7 with next = false.
            if (allData.size() < top) {
                top = allData.size();
            } else {
                top = allData.size() - 1;
                hasNext = true;
            }
            for (int i = start - 1; i < top; i++) {
                queryData.add(allData.get(i));
            }
        }


        // 在触发监听者前可以修改默认返回的下拉列表的值
        if (fuzzySearchListeners != null) {
            BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(this, queryData);
            for (BasedataFuzzySearchListener l : fuzzySearchListeners) {
                try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,l.getClass().getName() + ".handleData")) {
                    l.handleData(evt);
                }
            }
            queryData = evt.getQueryData();
        }

        // 有脱敏数据，则脱敏
        if (null != getModel() && !queryData.isEmpty()) {
            for (int i = 0; i < setting.getComboListFields().size(); i++) {
                ShowColumn showColumn = setting.getComboListFields().get(i);
                String field = showColumn.getId();
                // 此字段需要脱敏，则调用脱敏方法脱敏
                if (!StringUtils.isEmpty(field) && PrivacyCenterUtils.isDesensitizeField(dt.findProperty(field), Lang.get().toString(), "FORM", getModel().getDataEntity())) {
                    for (Object obj : queryData) {
                        if (obj instanceof List) {
                            List list = (List) obj;
                            list.set(i, PrivacyCenterUtils.getDesensitizeValue(dt.findProperty(field), Lang.get().toString(), "FORM", getModel().getDataEntity(), list.get(i)));
                        }
                    }
                }
            }
        }
        // 查询数据组织成规定格式
        Map<String, Object> data = new HashMap<>();
        // The reply holds the columns, the rows, the next flag, the control key, the page size and
        // the echoed args; lookUpListInvokeCus adds the row index "r".
        data.put("columns", createShowColumns(setting, fieldsIndexMap));
        data.put("data", queryData);
        data.put("next", hasNext);
        data.put("k", key);
        data.put("size", setting.getPageSize());
        data.put("args", args);

        return data;
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private List<ShowColumn> createShowColumns(FuzzySearch setting, Map<String, Integer> fieldsIndexMap) {
        // Places each mapped column at its index from fieldsIndexMap and pads a gap with an empty
        // ShowColumn. With A→0 and B→2, A goes to 0, then B gets a blank at 1 and is inserted at
        // 2. Unmapped columns are appended.
        int index = 0;
        List<ShowColumn> showColumns = new ArrayList<>();
        for (ShowColumn showColumn : setting.getComboListFields()) {
            if (fieldsIndexMap.containsKey(showColumn.getId())) {
                Integer i = fieldsIndexMap.get(showColumn.getId());
                if (i == index) {
                    showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
                } else {
                    showColumns.add(new ShowColumn());
                    index++;
                    // Only one padding column is added per pass, so a mapped index two or more
                    // ahead of the running index gets the blank but not the column.
                    if (i == index) {
                        showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
                    }
                }
            } else {
                showColumns.add(showColumn);
            }
            index++;
        }
        return showColumns;
    }

    /**
     * 判断获取主题实体类型主键的方法返回是否为空和获取F7列表视图设计主键的方法返回是否为空
     * 如果获取主题实体类型主键方法的返回为空，则以基础资料类型名称抛出异常
     * 如果获取F7列表视图设计主键的方法返回为空，则抛出异常提示"当前基础资料尚未设计F7列表。"
     */
    private void checkNullException() {
        // A blank base entity id throws with the item type name as the message.
        if (StringUtils.isBlank(getBaseEntityId())) {
            String name = getItemTypeName();
            throw new KDBizException(name);
        }
        // A base entity with no F7 list form configuration is rejected.
        if (null == FormMetadataCache.getListFormConfig(getBaseEntityId())) {
            throw new KDBizException("当前基础资料尚未设计F7列表。");
        }
    }

    /**
     * 将收集到的查询结果数据调用客户端的setLookUpListValue方法填入下拉列表中
     */
    private void lookUpListInvokeCus(Map<String, Object> data) {
        // Entry fields are answered through the entry grid control with the current row; header
        // fields use this control's key with row 0. The data map is changed in place.
        if (getProperty().getParent() instanceof EntryType) {
            // 获取F7当前行
            int rowIndex = getCurrentRowIndex();
            data.put("r", rowIndex);
            clientViewProxy.invokeControlMethod(getEntryKey(), "setLookUpListValue", new Object[]{data});
        } else {
            data.put("r", 0);
            clientViewProxy.invokeControlMethod(key, "setLookUpListValue", new Object[]{data});
        }
    }

    private int getCurrentRowIndex(){
        int rowIndex = -1;
        // Stays -1 for a field outside an entry; otherwise it is the current row of the parent
        // entry in the model.
        if (isEntryProperty(getProperty())) {
            rowIndex = getModel().getEntryCurrentRowIndex(getProperty().getParent().getName());
        }
        return rowIndex;
    }
}
