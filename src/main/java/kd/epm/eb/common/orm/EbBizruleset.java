package kd.epm.eb.common.orm;

/**
 * 业务规则（t_eb_bizruleset）的一行
 */
public class EbBizruleset {

    private Long idLong;
    private String numberString;
    private String nameString;
    private String formulashowString;
    private String descriptionString;
    private String statusString;

    public Long getIdLong() {
        return idLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public String getFormulashowString() {
        return formulashowString;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public String getStatusString() {
        return statusString;
    }
}
