package kd.epm.eb.spread.template.metric;

/**
 * 模板切片上的度量成员：所属维度编码与成员编码
 */
public class DefaultMetricDimMember implements IMetricDimMmeber {

    private static final long serialVersionUID = 1L;

    private String dimnumber;
    private String number;

    @Override
    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
