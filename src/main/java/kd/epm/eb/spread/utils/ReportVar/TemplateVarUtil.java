package kd.epm.eb.spread.utils.ReportVar;

import java.util.Map;

/**
 * 模板中变量成员的名称与 id：变量的编码映射到其 id 与名称
 */
public class TemplateVarUtil {

    /**
     * 成员为变量且映射中有它时，取变量的名称（isName）或 id，否则原值
     *
     * @param varNumberNameMap 变量编码 -> {id, name}
     */
    public static String getVarNameID(boolean isName, String dimNumber, String number, String value,
            Map<String, Map<String, String>> varNumberNameMap) {
        if (varNumberNameMap != null && TemplateVarCommonUtil.checkIsVar(number, dimNumber)) {
            Map<String, String> var = varNumberNameMap.get(number);
            if (var != null) {
                return var.get(isName ? "name" : "id");
            }
        }
        return value;
    }
}
