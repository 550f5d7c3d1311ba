package kd.epm.eb.spread.command.style;

import java.io.Serializable;

/**
 * 单元格上的分组节点：位置、节点形状（GroupNodeTypeEnum）、钻取类型（DrillTypeEnum）、缩进；
 * smallRadix 为列头上的小号节点
 */
public class CellGroupNodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int r;
    private final int c;
    private final int groupNodeType;
    private final int drill;
    private final int ti;
    private boolean smallRadix;

    public CellGroupNodeInfo(int r, int c, int groupNodeType, int drill, int ti) {
        this.r = r;
        this.c = c;
        this.groupNodeType = groupNodeType;
        this.drill = drill;
        this.ti = ti;
    }

    public static CellGroupNodeInfo ofSmallRadix(int r, int c, int groupNodeType, int ti, boolean smallRadix) {
        CellGroupNodeInfo info = new CellGroupNodeInfo(r, c, groupNodeType, 0, ti);
        info.smallRadix = smallRadix;
        return info;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getGroupNodeType() {
        return groupNodeType;
    }

    public int getDrill() {
        return drill;
    }

    public int getTi() {
        return ti;
    }

    public boolean isSmallRadix() {
        return smallRadix;
    }
}
