/*
 * Works on workflow node trees built per appointment/removal. One method checks that every flow
 * has at least one qualifying activity child. The other copies a registration's termination
 * explanation onto terminated entries in each child's nodeInfo list. Both read node attributes by
 * string key, so those keys must match the ones set when the tree was built.
 */
package kd.sdk.sihc.soecadm.business.internal;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 任免流程管理
 */
public class WorkFlowManageSupport {

    /**
     * 校验每个任免流程至少有一个任免活动（未删除的流程活动节点）
     *
     * @param flowNodes 各任免的流程
     * @return 都有任免活动时为true
     */
    public boolean checkIsValueFlowNodeList(List<WFFlowNode> flowNodes) {
        for (WFFlowNode flow : flowNodes) {
            // A child qualifies only when both its isProcessNode and delStatus attributes equal
            // the string "1". The first flow without such a child makes the result false, and an
            // empty list gives true.
            boolean hasActivity = flow.getChildren().stream()
                    .anyMatch(node -> "1".equals(node.getAttributes().get("isProcessNode"))
                            && "1".equals(node.getAttributes().get("delStatus")));
            if (!hasActivity) {
                return false;
            }
        }
        return true;
    }

    /**
     * 已终止的节点以任免登记的终止说明作终止原因
     *
     * @param showFlowNode 流程图节点
     * @param appRemRegInfo 任免登记
     */
    @SuppressWarnings("unchecked")
    public void resetFlowNodeTerminateReason(WFFlowNode showFlowNode, DynamicObject appRemRegInfo) {
        String terminationExplain = appRemRegInfo.getString("terminationexplain");
        // An empty or missing explanation leaves every node untouched.
        if (HRStringUtils.isEmpty(terminationExplain)) {
            return;
        }
        for (WFFlowNode node : showFlowNode.getChildren()) {
            List<Map<String, String>> nodeInfo = (List<Map<String, String>>) node.getAttributes().get("nodeInfo");
            for (Map<String, String> billNode : nodeInfo) {
                // Only entries whose status is "terminate" get a terminateReason; the maps are
                // changed in place, so callers see the change through the same node objects.
                if (WorkFlowStatusEnum.TERMINATE.getStatus().equals(billNode.get("status"))) {
                    billNode.put("terminateReason", terminationExplain);
                }
            }
        }
    }
}
