package kd.epm.eb.spread.template.spread.style;

/**
 * 度量单元格的显示样式：度量编码、数据单位与小数位
 */
public class MetricCellStyleInfo implements java.io.Serializable {

    private String metricNumber;
    private String dataUnit;
    private int precision;

    public String getMetricNumber() { return metricNumber; }
    public void setMetricNumber(String metricNumber) { this.metricNumber = metricNumber; }
    public String getDataUnit() { return dataUnit; }
    public void setDataUnit(String dataUnit) { this.dataUnit = dataUnit; }
    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
}
