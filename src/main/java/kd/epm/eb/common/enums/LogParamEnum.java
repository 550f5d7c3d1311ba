package kd.epm.eb.common.enums;

/**
 * 日志参数设置树的节点：节点id、名称、参数页面及保存时转交其工具栏点击的插件（空时为页面的第一个插件）
 */
public enum LogParamEnum {
    DATA_LOG(1001L, new MultiLangEnumBridge("数据变动日志", "LogParamEnum_0", "epm-eb-common"), "eb_datalog_param", ""),
    OPERATION_LOG(1002L, new MultiLangEnumBridge("操作日志", "LogParamEnum_1", "epm-eb-common"), "eb_oplog_param", "");

    private final Long nodeId;
    private final MultiLangEnumBridge name;
    private final String formId;
    private final String plugin;

    LogParamEnum(Long nodeId, MultiLangEnumBridge name, String formId, String plugin) {
        this.nodeId = nodeId;
        this.name = name;
        this.formId = formId;
        this.plugin = plugin;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }

    public String getPlugin() {
        return plugin;
    }

    public static LogParamEnum getEnumByNodeId(long nodeId) {
        for (LogParamEnum value : values()) {
            if (value.nodeId == nodeId) {
                return value;
            }
        }
        return null;
    }
}
