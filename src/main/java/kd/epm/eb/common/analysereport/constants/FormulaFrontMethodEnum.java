package kd.epm.eb.common.analysereport.constants;

/**
 * 公式编辑器（自定义控件）的前端方法
 */
public enum FormulaFrontMethodEnum {
    ADDNODE("addNode"),
    ADDFUNNODE("addFunNode"),
    DELETENODE("deleteNode"),
    DELETEALLNODES("deleteAllNodes"),
    FOCUSFORMULA("focusFormula"),
    GETFORMULA("getFormula"),
    INITFORMULA("initFormula"),
    SETUNABLEEDIT("setUnableEdit");

    private final String methodName;

    FormulaFrontMethodEnum(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
