package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则计算请求：体系、数据集、执行范围（维度编码 -> 明细成员编码）与要计算的规则
 */
public class AlgoCalcRequest {

    private final Long modelId;
    private final Long datasetId;
    private final Map<String, Set<String>> range;
    private final List<RuleDto> rules;

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> range, List<RuleDto> rules) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.range = range;
        this.rules = rules;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getRange() {
        return range;
    }

    public List<RuleDto> getRules() {
        return rules;
    }
}
