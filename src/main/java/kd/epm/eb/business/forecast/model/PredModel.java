package kd.epm.eb.business.forecast.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 预测模型的说明：各影响因素与目标历史数据的相关系数（name、value），以及目标趋势拟合的决定系数 R²。
 */
public class PredModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<JSONObject> corrList = new ArrayList<>(0);
    private String r2;

    public List<JSONObject> getCorrList() {
        return corrList;
    }

    public void setCorrList(List<JSONObject> corrList) {
        this.corrList = corrList;
    }

    public String getR2() {
        return r2;
    }

    public void setR2(String r2) {
        this.r2 = r2;
    }
}
