package kd.epm.eb.olap.service.pkgversioncheck;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 依赖包的版本检查：以包中的一个类找到包，按其版本（jar 的 Implementation-Version）比较。
 */
public class PkgVersionCheckService {

    private static final Log log = LogFactory.getLog(PkgVersionCheckService.class);

    private static final PkgVersionCheckService INSTANCE = new PkgVersionCheckService();

    public static PkgVersionCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * 类所在包的版本是否不低于 version。找不到类时为 defaultValue；找到类而包没有版本信息（非发布的构建）时，
     * 类随该版本提供，视为满足。
     */
    public boolean checkPkgVersionOverOrDefault(String className, String version, boolean defaultValue) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            log.info("version check: class not found " + className);
            return defaultValue;
        }
        String current = clazz.getPackage() == null ? null : clazz.getPackage().getImplementationVersion();
        return current == null || compareVersion(current, version) >= 0;
    }

    /** 按点分的各段数字比较两个版本 */
    public static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    /** 版本段开头的数字（如 "3-SNAPSHOT" 为 3），没有时为 0 */
    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
