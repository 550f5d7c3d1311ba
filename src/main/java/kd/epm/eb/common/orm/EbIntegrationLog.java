package kd.epm.eb.common.orm;

/**
 * 数据集成日志（t_eb_integrationlog）的一行：执行范围（fscope，显示用的文本）
 */
public class EbIntegrationLog {

    private String scopeString;

    public String getScopeString() {
        return scopeString;
    }
}
