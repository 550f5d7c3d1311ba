package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * 表格区域：起始行 r、列 c，行数 rc、列数 cc
 */
public class CellArea implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int r;
    private final int c;
    private final int rc;
    private final int cc;

    public CellArea(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getRc() {
        return rc;
    }

    public int getCc() {
        return cc;
    }
}
