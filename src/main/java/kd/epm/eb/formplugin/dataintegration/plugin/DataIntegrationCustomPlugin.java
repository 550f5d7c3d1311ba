package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

/**
 * 集成方案（源系统为经集成云读取的外部系统）编辑插件：源系统（sourcesys，集成云的数据源）、源内部对象（sourceobj），源字段为其数据的字段
 */
public class DataIntegrationCustomPlugin extends DataIntegrationDimMapPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(true, SOURCE_SYS, SOURCE_OBJ, CUSTOM_DIM_MAPPING_FLEX);
    }
}
