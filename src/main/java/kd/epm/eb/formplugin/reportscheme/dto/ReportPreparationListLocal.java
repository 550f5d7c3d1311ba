package kd.epm.eb.formplugin.reportscheme.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 报表编制列表的当前范围：左侧树选中的组织和模板，及范围内的报表流程行数。
 */
public class ReportPreparationListLocal implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> entityIdSet = new HashSet<>(16);

    private Set<Long> templateIdSet = new HashSet<>(16);

    private int totalRowCount;

    public Set<Long> getEntityIdSet() {
        return entityIdSet;
    }

    public void setEntityIdSet(Set<Long> entityIdSet) {
        this.entityIdSet = entityIdSet;
    }

    public Set<Long> getTemplateIdSet() {
        return templateIdSet;
    }

    public void setTemplateIdSet(Set<Long> templateIdSet) {
        this.templateIdSet = templateIdSet;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }
}
