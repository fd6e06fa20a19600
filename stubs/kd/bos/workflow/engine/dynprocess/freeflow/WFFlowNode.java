// Stand-in for the workflow engine's flow node: an id, a name, its attributes and its child nodes.
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WFFlowNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final List<WFFlowNode> children = new ArrayList<>();

    public WFFlowNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public List<WFFlowNode> getChildren() {
        return children;
    }
}
