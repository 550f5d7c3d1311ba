package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleBatchPlanPojo implements java.io.Serializable {

    private Long datasetIdLong;

    private Long modelIdLong;

    private List<Object> ruleBatchPlanRowPojoList;

    public Long getDatasetIdLong() {
        return datasetIdLong;
    }

    public void setDatasetIdLong(Long datasetIdLong) {
        this.datasetIdLong = datasetIdLong;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public List<Object> getRuleBatchPlanRowPojoList() {
        return ruleBatchPlanRowPojoList;
    }

    public void setRuleBatchPlanRowPojoList(List<Object> ruleBatchPlanRowPojoList) {
        this.ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList;
    }
}
