package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 规则函数：name 为公式中的函数名，shortName 为其编辑插件、转换器的类名前缀（如 CHDFunctionEdit、ABFunctionConvert），
 * items 为函数参数在编辑界面上的字段，parentFunNames 为可把本函数作为参数值的函数。
 */
public enum RuleFunctionEnum {
    YearValue("YearValue", "YV", RuleFunctionTypeEnum.Common, new String[]{"account", "yearoffset", "specifiedperiod", "relationfun"}),
    Children("Children", "CHD", RuleFunctionTypeEnum.Relation, new String[]{"dimensionlist", "dimmember"}, "Attribute"),
    Ancestor("Ancestor", "ACT", RuleFunctionTypeEnum.Relation, new String[]{"dimensionlist", "dimmember", "level"}, "Children", "Ancestor", "GetAttribute"),
    Attribute("Attribute", "AB", RuleFunctionTypeEnum.Relation, new String[]{"dimensionlist", "dimmemberrange", "attribute", "attributeval"}),
    GetAttribute("GetAttribute", "GAB", RuleFunctionTypeEnum.Relation, new String[]{"dimensionlist", "dimmember", "attribute"}, "IsAttribute", "Attribute"),
    IsAttribute("IsAttribute", "IA", RuleFunctionTypeEnum.Relation, new String[]{"dimensionlist", "attribute", "attributeval"}),
    RecognitionP("RecognitionP", "RP", RuleFunctionTypeEnum.Business, new String[]{"account", "returnperiodnum", "confirmperiod", "taxrate"}),
    RecognitionPC("RecognitionPC", "RPC", RuleFunctionTypeEnum.Business, new String[]{"account", "returnperiod", "confirmperiod", "taxrate"}),
    RecognitionSP("RecognitionSP", "RSP", RuleFunctionTypeEnum.Business, new String[]{"account", "taxrate", "returnentity"});

    private final String name;
    private final String shortName;
    private final RuleFunctionTypeEnum type;
    private final String[] items;
    private final List<String> parentFunNames;

    RuleFunctionEnum(String name, String shortName, RuleFunctionTypeEnum type, String[] items, String... parentFunNames) {
        this.name = name;
        this.shortName = shortName;
        this.type = type;
        this.items = items;
        this.parentFunNames = Arrays.asList(parentFunNames);
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public RuleFunctionTypeEnum getType() {
        return type;
    }

    public String[] getItems() {
        return items;
    }

    public static RuleFunctionEnum getFunctionEnumByName(String name) {
        for (RuleFunctionEnum e : values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    public static List<RuleFunctionEnum> getFunctionsByType(RuleFunctionTypeEnum type) {
        List<RuleFunctionEnum> list = new ArrayList<>(8);
        for (RuleFunctionEnum e : values()) {
            if (e.type == type) {
                list.add(e);
            }
        }
        return list;
    }

    /** 可作为该函数参数值的函数 */
    public static List<RuleFunctionEnum> getFunctionsByParentFunName(String parentFunName) {
        List<RuleFunctionEnum> list = new ArrayList<>(8);
        for (RuleFunctionEnum e : values()) {
            if (e.parentFunNames.contains(parentFunName)) {
                list.add(e);
            }
        }
        return list;
    }
}
