package kd.epm.eb.common.ebcommon.common.util;

/**
 * Excel 单元格位置的换算，同 kd.epm.eb.common.utils.ExcelUtils；坐标为本包的 Point
 */
public class ExcelUtils extends kd.epm.eb.common.utils.ExcelUtils {

    public static Point pos2Point(String pos) {
        kd.epm.eb.common.utils.Point p = kd.epm.eb.common.utils.ExcelUtils.pos2Point(pos);
        return new Point(p.x, p.y);
    }
}
