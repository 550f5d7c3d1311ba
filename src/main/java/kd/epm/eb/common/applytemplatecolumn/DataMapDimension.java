package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

/**
 * 列映射的维度成员：维度 id 与编码、成员 id
 */
public class DataMapDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private long dimensionId;
    private String dimNum;
    private long dimensionRememberId;

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public long getDimensionRememberId() {
        return dimensionRememberId;
    }

    public void setDimensionRememberId(long dimensionRememberId) {
        this.dimensionRememberId = dimensionRememberId;
    }
}
