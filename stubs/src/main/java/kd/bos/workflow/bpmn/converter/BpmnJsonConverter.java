// Stand-in for the Cosmic platform's kd.bos.workflow.bpmn.converter.BpmnJsonConverter: reads a process model's JSON.
// Read here: {"variables": [{"name": ..., "defaultValue": ...}, ...]}, the same keys also accepted under
// "process" or "properties".
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.Variable;

public class BpmnJsonConverter {

    public BpmnModel convertToBpmnModel(JsonNode json) {
        JsonNode node = json;
        for (String nested : new String[] {"process", "properties"}) {
            if (!node.has("variables") && node.has(nested)) {
                node = node.get(nested);
            }
        }
        Process process = new Process();
        for (JsonNode v : node.path("variables")) {
            JsonNode def = v.get("defaultValue");
            process.getVariables().add(new Variable(v.path("name").asText(null),
                    def == null || def.isNull() ? null : def.isValueNode() ? def.asText() : def.toString()));
        }
        return new BpmnModel(process);
    }
}
