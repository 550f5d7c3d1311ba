package kd.epm.eb.common.utils;

/**
 * 表格区域（A1:C3 形式）的判断
 */
public class SpreadAreaUtil {

    /** 区域 area 是否整个在区域 range 之内 */
    public static boolean isInArea(String area, String range) {
        String[] a = area.split(":");
        String[] r = range.split(":");
        Point a1 = ExcelUtils.pos2Point(a[0]);
        Point a2 = ExcelUtils.pos2Point(a.length > 1 ? a[1] : a[0]);
        Point r1 = ExcelUtils.pos2Point(r[0]);
        Point r2 = ExcelUtils.pos2Point(r.length > 1 ? r[1] : r[0]);
        return inside(a1, r1, r2) && inside(a2, r1, r2);
    }

    private static boolean inside(Point p, Point r1, Point r2) {
        return p.x >= Math.min(r1.x, r2.x) && p.x <= Math.max(r1.x, r2.x)
            && p.y >= Math.min(r1.y, r2.y) && p.y <= Math.max(r1.y, r2.y);
    }
}
