package kd.epm.eb.formplugin.customstatustab;

/**
 * 后台调用的状态Tab页签控件的前端方法
 */
public enum FrontMethodEnum {
    INIT_STATUS_TABS("initStatusTabs"),
    RELOAD_STATUS_TABS("reloadStatusTabs"),
    ADD_STATUS_TABS("addStatusTabs"),
    FOCUS_STATUS_TAB("focusStatusTab"),
    DEL_STATUS_TABS("delStatusTabs"),
    UPDATE_STATUS_TABS("updateStatusTabs");

    private final String methodName;

    FrontMethodEnum(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    public static FrontMethodEnum getEnumByName(String methodName) {
        for (FrontMethodEnum value : values()) {
            if (value.methodName.equals(methodName)) {
                return value;
            }
        }
        return null;
    }
}
