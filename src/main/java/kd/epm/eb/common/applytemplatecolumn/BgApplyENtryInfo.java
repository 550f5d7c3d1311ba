package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 申报单各分录的模板配置：分录标识（entryentity1...，业务表格为 biz...）-> 配置
 */
public class BgApplyENtryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, EntryTemplateConfig> entryTemplateConfig = new LinkedHashMap<>(8);

    public Map<String, EntryTemplateConfig> getEntryTemplateConfig() {
        return entryTemplateConfig;
    }
}
