package kd.epm.eb.formplugin.template.templateview;

import java.util.List;
import java.util.regex.Pattern;

import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * 固定表模板设置的区域校验
 */
public class FixTemplateProcessHelper {

    private static final Pattern AREA = Pattern.compile("^[A-Z]+[1-9][0-9]*:[A-Z]+[1-9][0-9]*$");

    /** 区域是否为 A1:B2 形式 */
    public static boolean validateArea(String area) {
        return area != null && AREA.matcher(area).matches();
    }

    /**
     * 数据区域之间的排列：有区域共用行（左右排列）时为 row，否则有区域共用列（上下排列）时为 col，都没有时为 null
     */
    public static String checkRowColOverlapOnAreas(List<IMultiAreaSetting> areas) {
        String result = null;
        for (int i = 0; i < areas.size(); i++) {
            for (int j = i + 1; j < areas.size(); j++) {
                String overlap = overlap(areas.get(i).getAreaRange(), areas.get(j).getAreaRange());
                if ("row".equals(overlap)) {
                    return overlap;
                }
                if (overlap != null) {
                    result = "col";
                }
            }
        }
        return result;
    }

    /**
     * 区域与各数据区域的重合：与某区域单元格重合为 all，否则只共用行为 row、只共用列为 col，都没有为 null
     */
    public static String checkRowColOverlap(String area, List<IMultiAreaSetting> areas) {
        String result = null;
        for (IMultiAreaSetting setting : areas) {
            String overlap = overlap(area, setting.getAreaRange());
            if ("all".equals(overlap)) {
                return overlap;
            }
            if (overlap != null) {
                result = overlap;
            }
        }
        return result;
    }

    private static String overlap(String area1, String area2) {
        Point[] a = bounds(area1);
        Point[] b = bounds(area2);
        boolean rows = a[0].y <= b[1].y && b[0].y <= a[1].y;
        boolean cols = a[0].x <= b[1].x && b[0].x <= a[1].x;
        if (rows && cols) {
            return "all";
        }
        return rows ? "row" : cols ? "col" : null;
    }

    private static Point[] bounds(String area) {
        String[] split = area.split(":");
        Point p1 = ExcelUtils.pos2Point(split[0]);
        Point p2 = split.length > 1 ? ExcelUtils.pos2Point(split[1]) : p1;
        return new Point[] {new Point(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y)),
            new Point(Math.max(p1.x, p2.x), Math.max(p1.y, p2.y))};
    }
}
