package kd.epm.eb.business.forecast.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 预测参数（GPT 动作及预测结果页的 attr）：体系、数据集编码，预测目标及影响因素，
 * 历史期间（histStart~histEnd）、预测期间（predStart~predEnd）的预算期间明细成员编码，以及金额单位（千、万……）。
 */
public class PredParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String model;
    private String dataset = "default";
    private List<PredTarget> targets = new ArrayList<>(1);
    private List<PredTarget> factors = new ArrayList<>(0);
    private String histStart;
    private String histEnd;
    private String predStart;
    private String predEnd;
    private String dataUnit;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public List<PredTarget> getTargets() {
        return targets;
    }

    public void setTargets(List<PredTarget> targets) {
        this.targets = targets;
    }

    public List<PredTarget> getFactors() {
        return factors;
    }

    public void setFactors(List<PredTarget> factors) {
        this.factors = factors;
    }

    public String getHistStart() {
        return histStart;
    }

    public void setHistStart(String histStart) {
        this.histStart = histStart;
    }

    public String getHistEnd() {
        return histEnd;
    }

    public void setHistEnd(String histEnd) {
        this.histEnd = histEnd;
    }

    public String getPredStart() {
        return predStart;
    }

    public void setPredStart(String predStart) {
        this.predStart = predStart;
    }

    public String getPredEnd() {
        return predEnd;
    }

    public void setPredEnd(String predEnd) {
        this.predEnd = predEnd;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }
}
