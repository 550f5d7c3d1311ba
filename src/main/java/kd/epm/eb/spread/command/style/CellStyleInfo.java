package kd.epm.eb.spread.command.style;

import java.io.Serializable;

/**
 * 单元格样式：水平对齐 ha、字体 f（如 13px Microsoft YaHei）
 */
public class CellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private HorizontalAlignEnum ha;
    private String f;

    public CellStyleInfo ofHa(HorizontalAlignEnum ha) {
        this.ha = ha;
        return this;
    }

    public CellStyleInfo ofF(String f) {
        this.f = f;
        return this;
    }

    public HorizontalAlignEnum getHa() {
        return ha;
    }

    public String getF() {
        return f;
    }
}
