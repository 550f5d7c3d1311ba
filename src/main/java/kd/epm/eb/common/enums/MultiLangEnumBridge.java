package kd.epm.eb.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥：保存文本、资源ID和所属系统，取值时按当前语言加载
 */
public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
