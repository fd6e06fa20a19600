/*
 * Manages the target persons of a talk, audit or announcement form. Internal persons are rows of
 * "convopersonentry", and external persons are a text field whose key depends on the form id. The
 * category "percategory" (A, B or C) decides which of the two layouts is shown and which data is
 * cleared when it changes. The add toolbar item opens an employee list, and its callback appends
 * up to 200 rows, each with the employee's position. Before any operation, the internal names and
 * the external text are joined into "jconvoperson".
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.domain.activity.ActivityFormCommonService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 谈话对象plugin
 */
public class ConvoPersonComPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Maps the form id to the key of its external person field. A form id not listed here yields a
     * null key.
     */
    private static final Map<String, String> OUT_PER_KEY_MAP;
    static {
        Map<String, String> outPerKeyMap = new ConcurrentHashMap<>(16);
        outPerKeyMap.put("soecadm_intconvo", "convoperson");
        outPerKeyMap.put("soecadm_intconvosingle", "convoperson");
        outPerKeyMap.put("soecadm_intconvobatch", "convoperson");
        outPerKeyMap.put("soecadm_rec_intconvo", "convoperson");

        outPerKeyMap.put("soecadm_convo", "convoperson");
        outPerKeyMap.put("soecadm_inpconvo_single", "convoperson");
        outPerKeyMap.put("soecadm_inpconvo_multi", "convoperson");
        outPerKeyMap.put("soecadm_rec_convo", "convoperson");

        outPerKeyMap.put("soecadm_outaudit", "auditleader");
        outPerKeyMap.put("soecadm_outaudit_single", "auditleader");
        outPerKeyMap.put("soecadm_outaudit_multi", "auditleader");
        outPerKeyMap.put("soecadm_rec_outaudit", "auditleader");

        outPerKeyMap.put("soecadm_announce", "announceper");
        outPerKeyMap.put("soecadm_announce_info", "announceper");
        outPerKeyMap.put("soecadm_inputanno_single", "announceper");
        outPerKeyMap.put("soecadm_inputanno_multi", "announceper");
        outPerKeyMap.put("soecadm_rec_announce", "announceper");
        OUT_PER_KEY_MAP = Collections.unmodifiableMap(outPerKeyMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars are listened to, but itemClick only reacts to the "add_icper" item.
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1");

        BasedataEdit participant = getView().getControl("inconvoperson");
        // The person lookup on each entry row is narrowed by beforeF7Select.
        participant.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 第一次加载赋初值 ”谈话分类“
        String pCategory = getModel().getDataEntity().getString("percategory");
        if (ObjectUtils.isEmpty(pCategory)) {
            // New data starts as category A, so the external layout is hidden on first load.
            getModel().setValue("percategory", "A");
        }

        // 初始化转入谈话，公示，初核对象时，带出人员职务信息
        DynamicObjectCollection entryEntity =
                getModel().getEntryEntity("convopersonentry");
        if (ObjectUtils.isNotEmpty(entryEntity)) {
            // Employee ids are collected so that one query fetches all positions, which are then
            // written back row by row. An employee with no entry in the returned map gets a null
            // position.
            List<Long> empIdList = entryEntity.stream()
                    .map(dynamicObject -> dynamicObject.getDynamicObject("inconvoperson")
                            .getLong("id")).collect(Collectors.toList());
            // 查询人员职务
            Map<Long, Long> empposorgrelMapByEmpId = AppRemHRPIService.getEmpposorgrelMapByEmpId(empIdList);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject value = (DynamicObject) getModel().getValue("inconvoperson", i);
                getModel().setValue("empposorgrel",
                        empposorgrelMapByEmpId.get(value.getLong("id")), i);
            }
        }
        // Clears the dirty flag, so the default category and the loaded positions do not count as
        // user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 根据谈话分类，调节布局
        DynamicObject dataEntity = getModel().getDataEntity();
        String pCategory = dataEntity.getString("percategory");
        // Any other category, such as C or empty, leaves the layout visibility unchanged here.
        if ("A".equals(pCategory)) {
            // 隐藏外部的二级布局
            this.getView().setVisible(false, "outperflex");
        } else if ("B".equals(pCategory)) {
            // 隐藏内部的二级布局
            this.getView().setVisible(false, "inperflex");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 如果谈话对象类型变化 动态加载2个二级布局
        if ("percategory".equals(name)) {
            categoryChange(e);
        }
    }

    /**
     * 当前谈话对象类型变化
     */
    private void categoryChange(PropertyChangedArgs e) {
        // Only the first change set entry is read.
        String newValue = (String) e.getChangeSet()[0].getNewValue();
        String outPerKey = OUT_PER_KEY_MAP.get(this.getView().getFormShowParameter().getFormId());
        // Switching to A clears the external field. B deletes every internal row, and C shows both
        // layouts and keeps all data. Any other value hides both layouts and clears both kinds of
        // data.
        if ("A".equals(newValue)) {
            this.getView().setVisible(false, "outperflex");
            this.getView().setVisible(true, "inperflex");
            // 如果存在隐藏的组织外字段直接清空
            getModel().setValue(outPerKey, null);
        } else if ("B".equals(newValue)) {
            this.getView().setVisible(false, "inperflex");
            this.getView().setVisible(true, "outperflex");
            getModel().deleteEntryData("convopersonentry");
        } else if ("C".equals(newValue)) {
            this.getView().setVisible(true, "inperflex", "outperflex");
        } else {
            // 为NULL时处理
            this.getView().setVisible(false, "inperflex", "outperflex");
            getModel().deleteEntryData("convopersonentry");
            getModel().setValue(outPerKey, null);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 跳过验证
        e.setSkipNoField(true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("add_icper".equals(itemKey)) {
            ListShowParameter showListForm =
                    ShowFormHelper.createShowListForm("hrpi_emptreef7querylist", true);
            showListForm.setFormId("hrpi_employeorgquerlistf7");
            showListForm.setCustomParam("nameKey", "name");
            showListForm.setCustomParam("numberKey", "empnumber");
            showListForm.setShowApproved(true);
            showListForm.setShowUsed(true);
            showListForm.setCustomParam("listmodel", "list");
            showListForm.setCustomParam("hrShowFormPropKey", "employee");
            List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
            // Only employees whose relation record is current and whose labour status counts as
            // hired are offered.
            qFilters.add(new QFilter("hrpi_empentrel.iscurrentdata", "=", "1"));
            qFilters.add(new QFilter("hrpi_empentrel.laborrelstatus.ishired", "=", "1"));
            // The action id "add_icper" routes the picked rows back to closedCallBack.
            showListForm.setCloseCallBack(new CloseCallBack(this, "add_icper"));

            DynamicObjectCollection entryEntity =
                    getModel().getEntryEntity("convopersonentry");
            if (ObjectUtils.isNotEmpty(entryEntity)) {
                // 排除已选择的谈话对象
                List<Long> selectedEmpIdList = entryEntity.stream()
                        .map(dynamicObject -> dynamicObject.getLong("inconvoperson.id"))
                        .collect(Collectors.toList());
                qFilters.add(new QFilter("id", "not in", selectedEmpIdList));
            }
            getView().showForm(showListForm);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if ("add_icper".equals(actionId)) {
            if (returnData == null) {
                return;
            }

            // 初始化转入谈话，公示，初核对象时，带出人员职务信息
            List<Long> empIdList = returnData.stream()
                    .map(listSelectedRow -> (Long) (listSelectedRow.getPrimaryKeyValue()))
                    .collect(Collectors.toList());
            // 查询人员职务
            Map<Long, Long> empposorgrelMapByEmpId = AppRemHRPIService.getEmpposorgrelMapByEmpId(empIdList);

            // 当前选中数量
            int selectedSize =
                    getModel().getEntryEntity("convopersonentry").size();
            // 组装数据模型，最多200条
            for (int i = 0; i < returnData.size(); i++) {
                // Rows are appended only while the entry stays at 200 or fewer. For example, with
                // 190 existing rows and 15 picked, picks 0 to 9 are added and the rest are
                // dropped.
                if (i < 200 - selectedSize) {
                    Long primaryKeyValue = (Long) returnData.get(i).getPrimaryKeyValue();
                    int newEntryRow =
                            this.getModel().createNewEntryRow("convopersonentry");
                    getModel().setValue("inconvoperson", primaryKeyValue, newEntryRow);
                    // 人员职务带出
                    getModel().setValue("empposorgrel",
                            empposorgrelMapByEmpId.get(primaryKeyValue), newEntryRow);
                }
            }
            // The tip appears whenever picks were dropped. In the example above, 15 + 190 = 205,
            // which is more than 200, so it is shown.
            if (returnData.size() + selectedSize > 200) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("最多可选择%s条数据执行。", "ConvoPersonComPlugin_0", "sihc-soecadm-formplugin",
                                200));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        // 谈话对象过滤
        if ("inconvoperson".equals(propertyName)) {
            // The filtering rules for the person lookup are delegated to
            // ActivityFormCommonService.
            new ActivityFormCommonService().employeeFilter(evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        DynamicObject dataEntity = getModel().getDataEntity();
        String pCategory = dataEntity.getString("percategory");
        DynamicObjectCollection entryEntity =
                getModel().getEntryEntity("convopersonentry");

        // Reads the external text through the form-specific key, because each form names that
        // field differently.
        String outPerKey = OUT_PER_KEY_MAP.get(this.getView().getFormShowParameter().getFormId());
        String outPer = dataEntity.getString(outPerKey);
        // Category A still appends the external text, but switching to A clears that field, so
        // normally only internal names are joined. B uses the external text alone, and C joins
        // both.
        if ("A".equals(pCategory)) {
            // 内部人员
            getModel().setValue("jconvoperson",
                    getJoinConvoPerson(entryEntity, outPer));
        } else if ("B".equals(pCategory)) {
            // 外部人员
            getModel().setValue("jconvoperson", outPer);
        } else if ("C".equals(pCategory)) {
            getModel().setValue("jconvoperson",
                    getJoinConvoPerson(entryEntity, outPer));
        } else {
            // 为NULL时置为NULL
            getModel().setValue("jconvoperson", null);
        }
    }

    /**
     * 拼接内部谈话对象姓名与外部人员，以全角分号分隔
     */
    private String getJoinConvoPerson(DynamicObjectCollection inPerEntry, String outPer) {
        // Joins the internal names first and then the external text. For example, rows "n1" and
        // "n2" with external text "x" give "n1；n2；x", and no rows with "x" gives "x".
        List<String> inPerNameList = inPerEntry.stream()
                .map(dynamicObject -> dynamicObject.getDynamicObject("inconvoperson")
                        .getString("name"))
                .collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inPerNameList.size(); i++) {
            sb.append(inPerNameList.get(i));
            if (i != inPerNameList.size() - 1) {
                sb.append("；");
            }
        }
        if (ObjectUtils.isNotEmpty(outPer)) {
            // The separator is added only when names precede the external text, so the result
            // never starts with one.
            if (ObjectUtils.isNotEmpty(sb.toString())) {
                sb.append("；");
            }
            sb.append(outPer);
        }
        return sb.toString();
    }
}
