package kd.epm.eb.business.forecast.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 预测目标（或影响因素）：名称及其维度成员组合（维度编码 -> 成员编码，未给出的维度取预测参数的目标或“不区分”成员）。
 */
public class PredTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Map<String, String> dims = new LinkedHashMap<>(8);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getDims() {
        return dims;
    }

    public void setDims(Map<String, String> dims) {
        this.dims = dims;
    }
}
