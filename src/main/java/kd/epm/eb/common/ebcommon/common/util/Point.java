package kd.epm.eb.common.ebcommon.common.util;

/**
 * 单元格坐标（x 列、y 行，均从 0 开始），同 kd.epm.eb.common.utils.Point
 */
public class Point extends kd.epm.eb.common.utils.Point {

    private static final long serialVersionUID = 1L;

    public Point(int x, int y) {
        super(x, y);
    }
}
