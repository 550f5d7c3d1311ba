package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 规则批量包的方案：体系、数据集及方案中已有的规则行；存于批量包界面的页面缓存
 */
public class RuleBatchPlanPojo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;

    private Long datasetIdLong;

    private List<RuleManageRowPojo> ruleBatchPlanRowPojoList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getDatasetIdLong() {
        return datasetIdLong;
    }

    public void setDatasetIdLong(Long datasetIdLong) {
        this.datasetIdLong = datasetIdLong;
    }

    public List<RuleManageRowPojo> getRuleBatchPlanRowPojoList() {
        return ruleBatchPlanRowPojoList;
    }

    public void setRuleBatchPlanRowPojoList(List<RuleManageRowPojo> ruleBatchPlanRowPojoList) {
        this.ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList;
    }
}
