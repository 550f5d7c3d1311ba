package kd.epm.eb.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 日期时间：显示格式，按天、周、月的起止时间（startDate、endDate）
 */
public class DateTimeUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String[] PATTERNS = {DATE_TIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /** 日期串（含 Date.toString 的格式）显示为 yyyy-MM-dd HH:mm:ss；空串为 null，认不出的原样返回 */
    public static String formatFromStr(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        Date date = parse(str);
        return date == null ? str : new SimpleDateFormat(DATE_TIME).format(date);
    }

    /** 日期（yyyy-MM-dd）当天的开始 */
    public static Date getDayStartTime(String day) {
        Date date = parse(day);
        return date == null ? null : startOfDay(date, 0);
    }

    /** 日期（yyyy-MM-dd）当天的结束（次日开始的前一毫秒） */
    public static Date getDayEndTime(String day) {
        Date date = parse(day);
        return date == null ? null : new Date(startOfDay(date, 1).getTime() - 1);
    }

    public static Map<String, Date> getTodayTime() {
        Date today = startOfDay(new Date(), 0);
        return range(today, startOfDay(today, 1));
    }

    public static Map<String, Date> getThisWeekTime() {
        Calendar c = Calendar.getInstance();
        c.setTime(startOfDay(new Date(), 0));
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Date start = c.getTime();
        c.add(Calendar.DAY_OF_MONTH, 7);
        return range(start, c.getTime());
    }

    public static Map<String, Date> getThisMonthTime() {
        return monthRange(0, 1);
    }

    public static Map<String, Date> getLastMonthTime() {
        return monthRange(-1, 1);
    }

    /** 含本月在内的最近三个月 */
    public static Map<String, Date> getLastThreeMonthTime() {
        return monthRange(-2, 3);
    }

    private static Map<String, Date> monthRange(int fromMonth, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(startOfDay(new Date(), 0));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, fromMonth);
        Date start = c.getTime();
        c.add(Calendar.MONTH, months);
        return range(start, c.getTime());
    }

    /** 区间 [start, end)：结束取 end 前一毫秒 */
    private static Map<String, Date> range(Date start, Date end) {
        Map<String, Date> map = new HashMap<>(2);
        map.put("startDate", start);
        map.put("endDate", new Date(end.getTime() - 1));
        return map;
    }

    private static Date startOfDay(Date date, int addDays) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return c.getTime();
    }

    private static Date parse(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                return new SimpleDateFormat(pattern).parse(str.trim());
            } catch (ParseException e) {
                // 换下一种格式
            }
        }
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(str.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
