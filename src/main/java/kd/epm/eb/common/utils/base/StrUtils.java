package kd.epm.eb.common.utils.base;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class StrUtils {

    /** Replaces each "{}" of the template with the next argument, in order. */
    public static String format(String template, Object... args) {
        if (template == null || args == null || args.length == 0) {
            return template;
        }
        StringBuilder sb = new StringBuilder(template.length() + 16);
        int from = 0;
        int argIndex = 0;
        int pos;
        while (argIndex < args.length && (pos = template.indexOf("{}", from)) >= 0) {
            sb.append(template, from, pos).append(args[argIndex++]);
            from = pos + 2;
        }
        sb.append(template.substring(from));
        return sb.toString();
    }

    public static String getSimpleUuidIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getUuidIdWithDataString() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + getSimpleUuidIdString();
    }
}
