/*
 * Builds a deletion dialog from the parent form's evaluation-relationship grid, showing one line
 * per evaluator attached to the parent rows the user selected. beforeBindData flattens each
 * selected parent row into inner evaluators (type "1", from its employees collection) and outer
 * evaluators (type "2", ids from the comma-separated evaluatorrealid_tag looked up in
 * outpelentry), tagging each line with its parent row index. On btnok, beforeDoOperation sends one
 * verification request per distinct evaluator to the domain service and cancels if any evaluator
 * already has evaluation data. afterDoOperation then groups the chosen ids by parent row and
 * returns them to the parent before closing. Every step reads the parent view's model, so the
 * dialog only works while opened from that form.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soehrr.common.internal.tools.MapInitHelper;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalHandleDomainService;
import kd.sihc.soecadm.business.domain.demeval.impl.DemEvalHandleDomainServiceImpl;

import org.apache.commons.collections4.MapUtils;

/**
 * 功能说明:评价关系批量删除插件
 *
 */
public final class EvalRelateBatchDelPlugin extends HRDynamicFormBasePlugin {
    //评价领域服务
    private static final IDemEvalHandleDomainService demEvalHandleDomainService = new DemEvalHandleDomainServiceImpl();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid entryGrid = (EntryGrid) this.getView().getParentView().getControl("evalrealentry");
        DynamicObject parentModel = this.getView().getParentView().getModel().getDataEntity(true);
        DynamicObjectCollection evalrealentry = parentModel.getDynamicObjectCollection("evalrealentry");
        DynamicObjectCollection outpelentry = parentModel.getDynamicObjectCollection("outpelentry");
        // Keys outer entries by the string form of their id so the split tag values can be looked
        // up directly; Collectors.toMap requires ids to be unique, a repeated key throws
        // IllegalStateException.
        Map<String, DynamicObject> outPelEntryMaps = outpelentry.stream().collect(Collectors.toMap(outpel -> String.valueOf(outpel.get("id")), outpel -> outpel));
        //所有待加载评价人的模型
        List<Map<String, Object>> pendDeleteEvalMaps = new ArrayList<>(16);
        // The selected indexes are positions in the parent's evalrealentry, so each one is used
        // directly as a list index into that collection.
        for (int index : entryGrid.getSelectRows()) {
            Object appremper = evalrealentry.get(index).get("appremper");
            Object empposorgrelId = evalrealentry.get(index).get("empposorgrelid");
            //内部组织评价人模型
            DynamicObjectCollection innerPs = evalrealentry.get(index).getDynamicObjectCollection("employees");
            if (Objects.nonNull(innerPs)) {
                for (DynamicObject innerP : innerPs) {
                    Map<String, Object> innerEvalMap = new HashMap<>(16);
                    innerEvalMap.put("appremper", appremper);
                    innerEvalMap.put("empposorgrelid", empposorgrelId);
                    // Each element of the employees collection reaches the referenced evaluator
                    // through fbasedataid, from which the id, name and empnumber are read.
                    innerEvalMap.put("evalid", innerP.getString("fbasedataid.id"));
                    innerEvalMap.put("evaltype", "1");
                    innerEvalMap.put("evaloroutname", innerP.getString("fbasedataid.name"));
                    innerEvalMap.put("evaloroutnumber", innerP.getString("fbasedataid.empnumber"));
                    // The parent row index travels with every line so afterDoOperation can tell
                    // the parent which grid row each removed evaluator belonged to.
                    innerEvalMap.put("row", index);
                    pendDeleteEvalMaps.add(innerEvalMap);
                }
            }
            //外部组织评价人模型
            String evaluatorrealid = evalrealentry.get(index).getString("evaluatorrealid_tag");
            if (HRStringUtils.isNotEmpty(evaluatorrealid)) {
                // For a tag of "101,102" this yields two outer lines with evalid "101" and "102";
                // outer lines set no evaloroutnumber, so that column stays empty for them.
                String[] outEvals = evaluatorrealid.split(",");
                for (String outEvalId : outEvals) {
                    Map<String, Object> outEvalMap = new HashMap<>(16);
                    outEvalMap.put("appremper", appremper);
                    outEvalMap.put("empposorgrelid", empposorgrelId);
                    outEvalMap.put("evalid", outEvalId);
                    outEvalMap.put("evaltype", "2");
                    outEvalMap.put("evaloroutname", outPelEntryMaps.get(outEvalId).get("evaloroutname"));
                    outEvalMap.put("row", index);
                    pendDeleteEvalMaps.add(outEvalMap);
                }
            }
        }
        // When no parent rows were selected, or the selected rows carry no evaluators, no lines
        // are created and the grid binds empty.
        if (pendDeleteEvalMaps.size() == 0) {
            return;
        }
        // All rows are created up front so the loop below can write the i-th collected map into
        // row i using the counter.
        getModel().batchCreateNewEntryRow("entryentity", pendDeleteEvalMaps.size());
        AtomicInteger index = new AtomicInteger(0);
        for (Map<String, Object> pendDeleteEvalMap : pendDeleteEvalMaps) {
            this.getModel().setValue("appremper", pendDeleteEvalMap.get("appremper"), index.get());
            this.getModel().setValue("empposorgrelid", pendDeleteEvalMap.get("empposorgrelid"), index.get());
            this.getModel().setValue("evaloroutname", pendDeleteEvalMap.get("evaloroutname"), index.get());
            this.getModel().setValue("evalid", pendDeleteEvalMap.get("evalid"), index.get());
            this.getModel().setValue("evaltype", pendDeleteEvalMap.get("evaltype"), index.get());
            this.getModel().setValue("evaloroutnumber", pendDeleteEvalMap.get("evaloroutnumber"), index.get());
            this.getModel().setValue("row", pendDeleteEvalMap.get("row"), index.get());
            index.getAndIncrement();
        }
        // Refreshes the entry grid so the values set row by row are shown.
        this.getView().updateView("entryentity");
    }

    /**
     * 功能描述：操作执行前事件
     *
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the confirm button is checked; other operations pass through untouched.
        if (operateKey.equals("btnok")) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            // Selection here is in this dialog's grid, which is what the user chose to delete.
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvalRelateBatchDelPlugin_1", "sihc-soecadm-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }
            DynamicObject evaltask = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObject("evaltask");
            DynamicObjectCollection delEvalEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // With no evaluation task, or a task without content entries, the operation continues
            // without any verification call.
            if (Objects.isNull(evaltask)) {
                return;
            }
            DynamicObjectCollection evalcontent = evaltask.getDynamicObjectCollection("contententryentity");
            if (Objects.isNull(evalcontent) || evalcontent.isEmpty()) {
                return;
            }
            Long evalTaskId = evaltask.getLong("id");
            // Only the first content entry's id is sent with every request.
            Long evalContentId = evalcontent.get(0).getLong("id");
            // Name counts are needed so inner evaluators who share a name can be told apart in the
            // warning.
            Map<String, Boolean> duplicateName = getDuplicateName();
            int[] selectedDelEvals = getDelEvalSelected();
            List<Map<String, Object>> delEvalPerVerifyParam = new ArrayList<>(selectedDelEvals.length);
            //已经添加验证的人员
            List<Long> hasAddIds = new ArrayList<>(selectedDelEvals.length);
            for (int row : selectedDelEvals) {
                DynamicObject delEvalDyn = delEvalEntry.get(row);
                // The same evaluator can appear under several parent rows; tracking ids already
                // added sends each one to verification only once.
                if (!hasAddIds.contains(delEvalDyn.getLong("evalid"))) {
                    Map<String, Object> delEvalMap = new HashMap<>(16);
                    delEvalMap.put("deleteType", "1");
                    delEvalMap.put("businessId", delEvalDyn.getLong("evalid"));
                    hasAddIds.add(delEvalDyn.getLong("evalid"));
                    delEvalMap.put("businessType", delEvalDyn.getString("evaltype"));
                    String name = delEvalDyn.getString("evaloroutname");
                    // Example: two different inner evaluators both named Li get the businessName
                    // Li(E001), so the warning pinpoints who; outer evaluators always keep the
                    // bare name.
                    if ("1".equals(delEvalDyn.getString("evaltype")) && duplicateName.get(name)) {
                        delEvalMap.put("businessName", name + "(" + delEvalDyn.getString("evaloroutnumber") + ")");
                    } else {
                        delEvalMap.put("businessName", name);
                    }
                    delEvalMap.put("evalTaskId", evalTaskId);
                    delEvalMap.put("evalContentId", evalContentId);
                    delEvalPerVerifyParam.add(delEvalMap);
                }
            }
            // On failure the response message is placed into the warning text and the operation is
            // cancelled, so afterDoOperation never returns data for it.
            ResponseDTO<Long> responseDTO = demEvalHandleDomainService.delEvalPerVerify(delEvalPerVerifyParam);
            if (!responseDTO.getSuccess()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("评价者“%s”已有评价信息，无法删除。", "EvalRelateBatchDelPlugin_0", "sihc-soecadm-formplugin", new Object[]{}), responseDTO.getMessage()));
                args.setCancel(true);
            }
        }
    }

    //统计评价人姓名是否重名
    private Map<String, Boolean> getDuplicateName() {
        // Counts names across every parent row and every outer entry, not just the selected ones,
        // so a name is marked duplicate if it clashes anywhere on the parent form.
        DynamicObjectCollection evalrealentry = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("evalrealentry");
        DynamicObjectCollection outpelentry = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("outpelentry");
        Set<Long> innerIds = new HashSet<>(16);
        Map<String, Boolean> duplicateName = new HashMap<>(16);
        for (DynamicObject evalreal : evalrealentry) {
            DynamicObjectCollection employees = evalreal.getDynamicObjectCollection("employees");
            for (DynamicObject employee : employees) {
                // Set.add returns false for an id already seen, so one person listed under several
                // rows is not counted as their own namesake; example: id 1 named Li in rows 0 and
                // 2 stays false, while adding id 2 also named Li makes it true.
                if (innerIds.add(employee.getLong("fbasedataid.id"))) {
                    String name = employee.getString("fbasedataid.name");
                    if (Objects.isNull(duplicateName.get(name))) {
                        duplicateName.put(name, false);
                    } else {
                        duplicateName.put(name, true);
                    }
                }
            }
        }
        // Outer names go into the same map without an id check, so an outer evaluator sharing an
        // inner evaluator's name also marks that inner name as duplicate.
        for (DynamicObject outpel : outpelentry) {
            String name = outpel.getString("evaloroutname");
            if (Objects.isNull(duplicateName.get(name))) {
                duplicateName.put(name, false);
            } else {
                duplicateName.put(name, true);
            }
        }
        return duplicateName;
    }

    /**
     * 功能描述：操作后事件
     *
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        DynamicObjectCollection delEvalEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Maps a parent row index to a pair of lists under the keys inner and outer holding the
        // evaluator ids to remove from that row.
        Map<Integer, Map<String, List<String>>> returnData = new HashMap<>(16);
        if (operateKey.equals("btnok")) {
            for (int row : getDelEvalSelected()) {
                DynamicObject delEval = delEvalEntry.get(row);
                int parentRow = delEval.getInt("row");
                // The first line seen for a parent row creates its empty inner and outer lists.
                if (MapUtils.isEmpty(returnData.get(parentRow))) {
                    // 放到父屏中，内部外部, key - value对象
                    returnData.put(parentRow, MapInitHelper.ofMap(
                            "inner", new ArrayList<>(), "outer", new ArrayList<>()));
                }

                // Example: selected lines (row 3, type 1, evalid 10) and (row 3, type 2, evalid
                // 55) give {3: {inner: [10], outer: [55]}}; ids are returned as strings.
                returnData.get(parentRow).get(
                        (HRStringUtils.equals("1", delEval.getString("evaltype")) ? "inner" : "outer")
                ).add(delEval.getString("evalid"));
            }

            OperationResult operationResult = args.getOperationResult();
            // Data is returned and the dialog closed only when the operation succeeded; otherwise
            // the dialog stays open with the selection intact.
            if (operationResult.isSuccess()) {
                // 参数使用map包一下
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    //返回选中的需要删除的人员
    private int[] getDelEvalSelected() {
        // Selection indexes from this dialog's grid, shared by the verification before the
        // operation and the grouping after it, so both act on the same rows.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        return entryGrid.getSelectRows();
    }
}
