package kd.epm.eb.common.dataintegration;

/**
 * 集成方案类型（源系统）：值与方案编辑界面的插件
 */
public enum IntegrationSchemeType {
    EAS("1", "kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationEasPlugin"),
    EB("2", "kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationEbPlugin"),
    BCM("3", "kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationBcmPlugin"),
    GL("4", "kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationGlPlugin"),
    CUSTOM("5", "kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationCustomPlugin");

    private final String val;
    private final String plugin;

    IntegrationSchemeType(String val, String plugin) {
        this.val = val;
        this.plugin = plugin;
    }

    public String getVal() {
        return val;
    }

    public String getPlugin() {
        return plugin;
    }

    /** 按值取方案类型，未知值为 null */
    public static IntegrationSchemeType getTypeByVal(String val) {
        for (IntegrationSchemeType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
