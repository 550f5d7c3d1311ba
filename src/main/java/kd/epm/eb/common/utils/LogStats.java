package kd.epm.eb.common.utils;

/**
 * 耗时统计：依次记下各步骤及其距开始的毫秒数，toString 给出一行日志。
 */
public class LogStats {

    private final long start = System.currentTimeMillis();
    private final StringBuilder info;

    public LogStats(String prefix) {
        info = new StringBuilder(prefix);
    }

    public void addInfo(String step) {
        info.append(' ').append(step).append('(').append(System.currentTimeMillis() - start).append("ms)");
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
