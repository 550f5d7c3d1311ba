package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;

/**
 * 一组区域共用的样式
 */
public class AreasStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<CellArea> areas;
    private final CellStyleInfo style;

    public AreasStyle(List<CellArea> areas, CellStyleInfo style) {
        this.areas = areas;
        this.style = style;
    }

    public List<CellArea> getAreas() {
        return areas;
    }

    public CellStyleInfo getStyle() {
        return style;
    }
}
