package kd.epm.eb.common.applytemplatecolumn;

/**
 * 申报模板的计算列：值由其他列算出，不能录入
 */
public class CalculateColumn extends BaseColumn {

    private static final long serialVersionUID = 1L;
}
