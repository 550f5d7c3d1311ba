package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 多维库查询请求：体系、数据集及各维度的成员编码
 */
public class QueryRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long datasetId;
    private final Map<String, Set<String>> dimMembers;

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> dimMembers) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimMembers = dimMembers;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getDimMembers() {
        return dimMembers;
    }
}
