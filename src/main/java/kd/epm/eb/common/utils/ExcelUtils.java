package kd.epm.eb.common.utils;

/**
 * Excel 单元格位置的换算：列号与字母、"A1" 形式的位置与坐标（x 列、y 行，均从 0 开始）
 */
public class ExcelUtils {

    /** 列号（从 0 开始）转列字母：0 -> A，26 -> AA */
    public static String int2pos(int col) {
        StringBuilder sb = new StringBuilder();
        int n = col + 1;
        while (n > 0) {
            int r = (n - 1) % 26;
            sb.insert(0, (char) ('A' + r));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    /** 列字母转列号（从 0 开始） */
    private static int pos2int(String letters) {
        int n = 0;
        for (int i = 0; i < letters.length(); i++) {
            n = n * 26 + (Character.toUpperCase(letters.charAt(i)) - 'A' + 1);
        }
        return n - 1;
    }

    /** "B3" -> (1, 2) */
    public static Point pos2Point(String pos) {
        String p = pos.trim();
        int i = 0;
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            i++;
        }
        if (i == 0 || i == p.length()) {
            throw new IllegalArgumentException("Not a cell position: " + pos);
        }
        return new Point(pos2int(p.substring(0, i)), Integer.parseInt(p.substring(i)) - 1);
    }

    /** "B3" -> 1：位置的列号（从 0 开始） */
    public static int pos2X(String pos) {
        return pos2Point(pos).x;
    }

    /** (1, 2) -> "B3" */
    public static String xy2Pos(int x, int y) {
        return int2pos(x) + (y + 1);
    }

    /** 两个区域（"A1:C3"，或单个单元格）是否有重叠 */
    public static boolean isOverlap(String area1, String area2) {
        Point[] a = area(area1);
        Point[] b = area(area2);
        return a[0].x <= b[1].x && b[0].x <= a[1].x && a[0].y <= b[1].y && b[0].y <= a[1].y;
    }

    /** 区域 area（"A1:C3"，或单个单元格）是否整个在区域 range 之内 */
    public static boolean isInArea(String area, String range) {
        Point[] a = area(area);
        Point[] r = area(range);
        return r[0].x <= a[0].x && a[1].x <= r[1].x && r[0].y <= a[0].y && a[1].y <= r[1].y;
    }

    private static Point[] area(String area) {
        String[] split = area.split(":");
        Point p1 = pos2Point(split[0]);
        Point p2 = split.length > 1 ? pos2Point(split[1]) : p1;
        return new Point[] {new Point(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y)),
            new Point(Math.max(p1.x, p2.x), Math.max(p1.y, p2.y))};
    }
}
