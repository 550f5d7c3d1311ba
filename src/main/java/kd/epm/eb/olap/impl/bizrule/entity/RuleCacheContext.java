package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个业务模型下缓存的业务规则
 */
public class RuleCacheContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<RuleDto> ruleDtoList;

    public RuleCacheContext(List<RuleDto> ruleDtoList) {
        this.ruleDtoList = new ArrayList<>(ruleDtoList);
    }

    public List<RuleDto> getRuleDtoList() {
        return ruleDtoList;
    }
}
