package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 规则函数编辑界面上的参数项：key 为界面字段（及函数参数值）的标识，explain 为字段的提示。
 */
public enum FunctionItemEnum {
    DIMENSIONLIST("dimensionlist", null),
    DIMEMBER("dimmember", null),
    DIMMEMBERRANGE("dimmemberrange", null),
    ATTRIBUTE("attribute", null),
    ATTRIBUTEVAL("attributeval", null),
    LEVEL("level", null),
    RELATIONFUN("relationfun", null),
    ACCOUNT("account", new MultiLangEnumBridge("选择科目及其他维度的成员，取其待确认的收入数。", "FunctionItemEnum_0", "epm-eb-common")),
    RETURNPERIOD("returnperiod", null),
    RETURNPERIODNUM("returnperiodnum", null),
    CONFIRMPERIOD("confirmperiod", null),
    TAXRATE("taxrate", null),
    RETURNENTITY("returnentity", null),
    RETURNCYCLE("returncycle", null),
    RETURNSCALE("returnscale", null);

    private final String key;
    private final MultiLangEnumBridge explain;

    FunctionItemEnum(String key, MultiLangEnumBridge explain) {
        this.key = key;
        this.explain = explain;
    }

    public String getKey() {
        return key;
    }

    public String getExplain() {
        return explain == null ? "" : explain.loadKDString();
    }
}
