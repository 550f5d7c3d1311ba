package kd.epm.eb.common.enums.adminmode;

/**
 * 体系当前模式（epm_model.currentmode）
 */
public enum CurrentModeEnum {
    ADMIN("1");

    private final String index;

    CurrentModeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
