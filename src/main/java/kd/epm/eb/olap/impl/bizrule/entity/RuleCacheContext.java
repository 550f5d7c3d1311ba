package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个业务模型下缓存的业务规则
 */
public class RuleCacheContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<RuleDto> ruleDtoList;

    public RuleCacheContext(List<RuleDto> ruleDtoList) {
        this.ruleDtoList = new ArrayList<>(ruleDtoList);
    }

    /** 规则 id -> 以期间偏移引用其结果的规则 id；公式不含偏移函数时为空 */
    private final Map<String, Set<String>> offSuccessorMap = new HashMap<>(16);

    public Map<String, Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }

    public List<RuleDto> getRuleDtoList() {
        return ruleDtoList;
    }
}
