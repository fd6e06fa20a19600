/*
 * Reads runtime workflow nodes for appointment/removal bills from wf_flownode and reshapes them
 * into per-bill attribute maps, into WFFlowNode trees, and into nested JSON for a flow-chart
 * control. In each tree the bill is the root and its nodes are the children. queryWFFlowNodes
 * copies the camelCase keys set in queryRuntimeActivityNode into node attributes, and those are
 * the keys WorkFlowManageSupport reads. It also picks the activity scheme for a bill's appointment
 * type.
 */
package kd.sihc.soecadm.business.application.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 工作流外部服务：任免流程的运行节点
 */
public class WorkFlowExternalService {

    private static final HRBaseServiceHelper FLOW_NODE_HELPER = new HRBaseServiceHelper("wf_flownode");

    /**
     * 任免的流程运行节点
     *
     * @param appRem 任免
     * @return success：是否有流程实例；data：节点（活动ID、名称、状态及各标识）
     */
    public Map<String, Object> queryRuntimeActivityNode(DynamicObject appRem) {
        // Rows are filtered by the bill's primary key and sorted by seq, so nodes appear in seq
        // order.
        DynamicObject[] rows = FLOW_NODE_HELPER.query("activityid,name,status,isprocessnode,isexampleexist,delstatus,isinnodeafter,activitystatus",
                new QFilter[]{new QFilter("billid", "=", appRem.getPkValue())}, "seq");
        List<Map<String, Object>> data = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            // LinkedHashMap keeps keys in insertion order, which carries over into JSON built from
            // these attributes.
            Map<String, Object> node = new LinkedHashMap<>(16);
            node.put("activityId", row.get("activityid"));
            node.put("name", row.get("name"));
            node.put("status", row.get("status"));
            node.put("isProcessNode", row.get("isprocessnode"));
            node.put("isExampleExist", row.get("isexampleexist"));
            node.put("delStatus", row.get("delstatus"));
            node.put("isInNodeAfter", row.get("isinnodeafter"));
            node.put("activityStatus", row.get("activitystatus"));
            data.add(node);
        }
        Map<String, Object> result = new HashMap<>(2);
        // success is false when the bill has no nodes; data is then an empty list, not null.
        result.put("success", rows.length > 0);
        result.put("data", data);
        return result;
    }

    /**
     * 各任免的流程：以任免为根，运行节点为子节点
     *
     * @param appRems 任免
     * @return 流程
     */
    @SuppressWarnings("unchecked")
    public List<WFFlowNode> queryWFFlowNodes(List<DynamicObject> appRems) {
        List<WFFlowNode> flows = new ArrayList<>(appRems.size());
        for (DynamicObject appRem : appRems) {
            // The root's id is the bill key as text, and its name is the bill's appremtype value.
            WFFlowNode flow = new WFFlowNode(String.valueOf(appRem.getPkValue()), appRem.getString("appremtype"));
            for (Map<String, Object> data : (List<Map<String, Object>>) queryRuntimeActivityNode(appRem).get("data")) {
                WFFlowNode node = new WFFlowNode(String.valueOf(data.get("activityId")), (String) data.get("name"));
                // Every attribute key, including activityId and name, is copied onto the child,
                // which makes isProcessNode and delStatus available to checkIsValueFlowNodeList.
                node.getAttributes().putAll(data);
                flow.getChildren().add(node);
            }
            flows.add(flow);
        }
        return flows;
    }

    /**
     * 流程图控件的绘制数据
     *
     * @param flowNode 流程图根节点
     * @return JSON：节点的id、name、属性和子节点 children
     */
    public String turnToPaintableData(WFFlowNode flowNode) {
        return JSON.toJSONString(paintable(flowNode));
    }

    /**
     * Recurses depth first; children is put last, so it replaces any attribute with that key with
     * the built child list.
     */
    private Map<String, Object> paintable(WFFlowNode flowNode) {
        Map<String, Object> node = new LinkedHashMap<>(8);
        node.put("id", flowNode.getId());
        node.put("name", flowNode.getName());
        node.putAll(flowNode.getAttributes());
        List<Map<String, Object>> children = new ArrayList<>(flowNode.getChildren().size());
        for (WFFlowNode child : flowNode.getChildren()) {
            children.add(paintable(child));
        }
        node.put("children", children);
        return node;
    }

    /**
     * 任免匹配的流程方案：启用的、适用于该任免类型的第一个方案
     *
     * @param appRem 任免
     * @param selectFields 方案字段
     * @return success：是否匹配到方案；data：方案
     */
    public Map<String, Object> getActivitySchemeFromWorkflowWithCache(DynamicObject appRem, String selectFields) {
        // Schemes match the bill's appremtype with enable "1", sorted by id, and the first is
        // taken, so the lowest-id enabled scheme wins when several match. Each call queries the
        // database; nothing is cached in this method.
        QFilter filter = new QFilter("appremtype", "=", appRem.getString("appremtype"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] schemes = new HRBaseServiceHelper("soecadm_activityscheme").query(selectFields, new QFilter[]{filter}, "id");
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", schemes.length > 0);
        // data is null when nothing matches, so callers should check success first.
        result.put("data", schemes.length > 0 ? schemes[0] : null);
        return result;
    }
}
