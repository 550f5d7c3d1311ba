package kd.epm.eb.common.utils.period;

/**
 * 预算期间成员编码（FY2024、FY2024.H1、FY2024.Q2、FY2024.M03）的先后：先比年度，再比期间的开始月份。
 */
public class BgPeriodHelper {

    private BgPeriodHelper() {
    }

    /** 小于 0：start 在 end 之前；0：同时开始；大于 0：start 在 end 之后 */
    public static int comparePeriod(String start, String end) {
        int c = Integer.compare(year(start), year(end));
        return c != 0 ? c : Integer.compare(startMonth(start), startMonth(end));
    }

    private static int year(String number) {
        String y = number.split("\\.")[0].replaceAll("\\D", "");
        return y.isEmpty() ? 0 : Integer.parseInt(y);
    }

    private static int startMonth(String number) {
        int dot = number.indexOf('.');
        if (dot < 0 || dot == number.length() - 1) {
            return 1;
        }
        String period = number.substring(dot + 1);
        String n = period.replaceAll("\\D", "");
        int i = n.isEmpty() ? 1 : Integer.parseInt(n);
        switch (Character.toUpperCase(period.charAt(0))) {
            case 'Q':
                return (i - 1) * 3 + 1;
            case 'H':
                return (i - 1) * 6 + 1;
            default:
                return i;
        }
    }
}
