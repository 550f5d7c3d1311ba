package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

/**
 * 集成方案（源系统为本系统 EB）编辑插件：源体系（srcmodel）、源数据集（sourceobj），源字段为源数据集的维度
 */
public class DataIntegrationEbPlugin extends DataIntegrationDimMapPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(true, SOURCE_MODEL, SOURCE_OBJ, CUSTOM_DIM_MAPPING_FLEX);
    }
}
