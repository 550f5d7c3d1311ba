package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 生成执行方案关联规则的请求（Base64 序列化后作为后台任务参数 request）：方案、其业务模型及选中的规则
 */
public class RuleExecGenCaseRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long caseId;
    private final Long modelId;
    private final Long bizModelId;
    private final List<Long> ruleIds;

    public RuleExecGenCaseRequest(Long caseId, Long modelId, Long bizModelId, List<Long> ruleIds) {
        this.caseId = caseId;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.ruleIds = ruleIds;
    }

    public Long getCaseId() {
        return caseId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<Long> getRuleIds() {
        return ruleIds;
    }
}
