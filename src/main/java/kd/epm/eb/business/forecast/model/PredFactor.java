package kd.epm.eb.business.forecast.model;

import java.io.Serializable;

/**
 * 预测影响因子：所属体系、数据集、维度组合配置（dimConf）、维度视图（dimView）及维度组合哈希
 */
public class PredFactor implements Serializable {

    private static final long serialVersionUID = 1L;

    private String factorId;
    private String name;
    private String model;
    private String dataset;
    private String dimConf;
    private String dimView;
    private String hashId;

    public String getFactorId() {
        return factorId;
    }

    public void setFactorId(String factorId) {
        this.factorId = factorId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public String getDimConf() {
        return dimConf;
    }

    public void setDimConf(String dimConf) {
        this.dimConf = dimConf;
    }

    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }

    public String getHashId() {
        return hashId;
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }
}
