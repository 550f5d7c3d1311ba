package kd.epm.eb.spread.command.style;

import java.io.Serializable;

/**
 * 右键菜单项出现的区域：viewport 为表格的单元格区域
 */
public class ContextMenuWorkArea implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean viewport;

    public ContextMenuWorkArea setViewport(boolean viewport) {
        this.viewport = viewport;
        return this;
    }

    public boolean isViewport() {
        return viewport;
    }
}
