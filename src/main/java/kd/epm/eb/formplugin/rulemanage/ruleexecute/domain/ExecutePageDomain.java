package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 规则执行方案页面的数据：体系、业务模型、当前方案及其规则（按执行顺序）
 */
public class ExecutePageDomain implements Serializable {

    private static final long serialVersionUID = 1L;

    private long modelId;
    private long bizModelId;
    private ExecuteCase executeCase;
    private List<ExecuteVo> executeVoList;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public ExecuteCase getExecuteCase() {
        return executeCase;
    }

    public void setExecuteCase(ExecuteCase executeCase) {
        this.executeCase = executeCase;
    }

    public List<ExecuteVo> getExecuteVoList() {
        return executeVoList;
    }

    public void setExecuteVoList(List<ExecuteVo> executeVoList) {
        this.executeVoList = executeVoList;
    }

    /** 方案中某规则的执行VO，没有时为 null */
    public ExecuteVo getExecuteVo(long ruleId) {
        if (executeVoList == null) {
            return null;
        }
        return executeVoList.stream().filter(vo -> vo.getRuleId() == ruleId).findFirst().orElse(null);
    }

    public void removeExecuteVo(ExecuteVo executeVo) {
        if (executeVoList != null) {
            executeVoList.removeIf(vo -> vo.getRuleId().equals(executeVo.getRuleId()));
        }
    }
}
