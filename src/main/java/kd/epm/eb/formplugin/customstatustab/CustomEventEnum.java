package kd.epm.eb.formplugin.customstatustab;

/**
 * 状态Tab页签控件发给后台的自定义事件（事件名）
 */
public enum CustomEventEnum {
    STATUS_TAB_SELECTED("statusTabSelected"),
    STATUS_TAB_ADD_CLICK("statusTabAddClick"),
    STATUS_TAB_CLOSE_CLICK("statusTabCloseClick"),
    /** 前端方法执行完后的回调，参数为“页签信息json;焦点页签id;执行的前端方法” */
    STATUS_TAB_AFTER_OPERATION("statusTabAfterOperation");

    private final String name;

    CustomEventEnum(String name) {
        this.name = name;
    }

    public static CustomEventEnum getEnumByName(String name) {
        for (CustomEventEnum value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}
