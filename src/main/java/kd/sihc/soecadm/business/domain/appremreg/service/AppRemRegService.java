/*
 * Domain queries over one registration and its appointment and removal records. The flow-chart
 * method asks the workflow service for each record's runtime activity nodes and merges them into
 * one node per activity, each listing the status of every record at that activity.
 * getAppRemIsComTer scans the record statuses. getAppRemRegAffairstype derives the affairs type
 * from header fields alone.
 */
package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.appremreg.AppRemStatusEnum;

/**
 * 任免登记领域服务
 */
public class AppRemRegService {

    /**
     * 任免登记的流程图：每个任免活动一个节点，节点的 nodeInfo 记各任免在该活动的状态，根节点带打开来源
     *
     * @param appRemRegId 任免登记主键
     * @param openSource 打开来源
     * @return 流程图根节点，没有流程时为null
     */
    @SuppressWarnings("unchecked")
    public WFFlowNode getShowWFFlowNodeWithAppRemRegBillId(Long appRemRegId, String openSource) {
        // Records come from the query service. A registration with no records yields no nodes and
        // therefore a null result.
        DynamicObject[] appRems = ServiceFactory.getService(AppRemRegQueryService.class).getAppRemInfos(appRemRegId);
        WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
        // Keyed by activity id. LinkedHashMap keeps activities in the order they are first met,
        // which becomes the order of the root's children.
        Map<String, WFFlowNode> activityNodes = new LinkedHashMap<>(16);
        for (DynamicObject appRem : appRems) {
            Map<String, Object> result = workFlowExternalService.queryRuntimeActivityNode(appRem);
            for (Map<String, Object> data : (List<Map<String, Object>>) result.get("data")) {
                // Only entries whose isProcessNode and delStatus both equal the string 1 are used.
                if (!"1".equals(data.get("isProcessNode")) || !"1".equals(data.get("delStatus"))) {
                    continue;
                }
                String activityId = String.valueOf(data.get("activityId"));
                // The first record that reaches an activity creates its node from that entry's
                // name, with an empty nodeInfo list, and later records reuse the node. For
                // example, two records both at activity A give node A two nodeInfo entries.
                WFFlowNode node = activityNodes.computeIfAbsent(activityId, id -> {
                    WFFlowNode activityNode = new WFFlowNode(id, (String) data.get("name"));
                    activityNode.getAttributes().put("nodeInfo", new ArrayList<Map<String, String>>(4));
                    return activityNode;
                });
                Map<String, String> billNode = new LinkedHashMap<>(4);
                // Each entry records the record's primary key as text and its status at this
                // activity.
                billNode.put("billId", String.valueOf(appRem.getPkValue()));
                billNode.put("status", (String) data.get("status"));
                ((List<Map<String, String>>) node.getAttributes().get("nodeInfo")).add(billNode);
            }
        }
        if (activityNodes.isEmpty()) {
            return null;
        }
        // The root's id is the registration id, and the root has no name.
        WFFlowNode root = new WFFlowNode(String.valueOf(appRemRegId), null);
        root.getAttributes().put("openSource", openSource);
        root.getChildren().addAll(activityNodes.values());
        return root;
    }

    /**
     * 任免登记下是否有任免完成的任免
     *
     * @param appRemRegId 任免登记主键
     * @return 有任免完成的任免时为true
     */
    public boolean getAppRemIsComTer(Long appRemRegId) {
        DynamicObject[] appRems = ServiceFactory.getService(AppRemRegQueryService.class).getAppRemInfos(appRemRegId);
        for (DynamicObject appRem : appRems) {
            // Returns at the first record in APPREM_DONE status. Returns false when there is none,
            // including when there are no records.
            if (AppRemStatusEnum.APPREM_DONE.getKey().equals(appRem.getString("appremstatus"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 任免登记的事务类型：任职（任免类型不为免职（2））且职位调整类型为主职变动（0）时，干部管理权为跨单位（1）的为跨单位调动（2），
     * 否则为单位内调动（1）；其他为不涉及人事事务（0）
     *
     * @param appRemReg 任免登记
     * @return 事务类型
     */
    public String getAppRemRegAffairstype(DynamicObject appRemReg) {
        // For example, appremtype 1 with positionchangetype 0 and isacrpersonnel 1 gives 2, and
        // with isacrpersonnel 0 gives 1. Appremtype 2 gives 0 whatever the other fields hold.
        if (!"2".equals(appRemReg.getString("appremtype")) && "0".equals(appRemReg.getString("positionchangetype"))) {
            return "1".equals(appRemReg.getString("isacrpersonnel")) ? "2" : "1";
        }
        return "0";
    }
}
