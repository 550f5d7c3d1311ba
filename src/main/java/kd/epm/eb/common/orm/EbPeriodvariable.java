package kd.epm.eb.common.orm;

/**
 * 期间变量（t_eb_periodvariable）的一行
 */
public class EbPeriodvariable {

    private Long idLong;
    private String numberString;
    private Long dimensionidLong;
    private Long modelidLong;
    private String grouptypeString;

    public Long getIdLong() {
        return idLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public Long getDimensionidLong() {
        return dimensionidLong;
    }

    public String getGrouptypeString() {
        return grouptypeString;
    }
}
