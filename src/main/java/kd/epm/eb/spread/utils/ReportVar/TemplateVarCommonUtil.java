package kd.epm.eb.spread.utils.ReportVar;

/**
 * 模板变量的公共判断：变量（eb_periodvariable）的编码以 @ 开头
 */
public class TemplateVarCommonUtil {

    private static final String VAR_PREFIX = "@";

    /**
     * 成员编码是否为变量
     *
     * @param number    成员编码
     * @param dimNumber 维度编码（变量按维度定义，编码规则各维度相同）
     */
    public static boolean checkIsVar(String number, String dimNumber) {
        return number != null && number.startsWith(VAR_PREFIX) && number.length() > VAR_PREFIX.length();
    }
}
