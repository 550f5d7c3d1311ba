package kd.epm.eb.spread.template.afix.multimanager;

import java.io.Serializable;

/**
 * 固定表单元格所在的数据区域信息
 */
public class AreaInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MultiAreaManager multiAreaManager;

    public AreaInfo(MultiAreaManager multiAreaManager) {
        this.multiAreaManager = multiAreaManager;
    }

    public MultiAreaManager getMultiAreaManager() {
        return multiAreaManager;
    }
}
