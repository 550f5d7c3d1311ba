package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 体系引入的结果：提示（记入引入日志），及必须中止引入的提示
 */
public class DataModelImportResult {

    private Set<Object> tipInfos = new LinkedHashSet<>();
    private final Set<Object> tipInfosMust = new LinkedHashSet<>();

    public Set<Object> getTipInfos() {
        return tipInfos;
    }

    public void setTipInfos(Set<Object> tipInfos) {
        this.tipInfos = tipInfos;
    }

    public Set<Object> getTipInfosMust() {
        return tipInfosMust;
    }
}
