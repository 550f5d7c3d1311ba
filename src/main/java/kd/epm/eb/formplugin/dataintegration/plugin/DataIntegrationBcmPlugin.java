package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

/**
 * 集成方案（源系统为合并报表 BCM）编辑插件：源体系（srcmodel，合并报表的体系），源字段为其维度
 */
public class DataIntegrationBcmPlugin extends DataIntegrationDimMapPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(true, SOURCE_MODEL, CUSTOM_DIM_MAPPING_FLEX);
    }
}
