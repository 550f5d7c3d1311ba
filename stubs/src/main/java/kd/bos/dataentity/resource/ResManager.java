// Stand-in for the Cosmic platform's kd.bos.dataentity.resource.ResManager: returns the text itself, with %1, %2... filled in
// (loadKDString formats its arguments as String.format does, %s).
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String system, Object... args) {
        if (text != null && args != null && args.length > 0) {
            try {
                return String.format(text, args);
            } catch (IllegalFormatException e) {
                return format(text, args);
            }
        }
        return format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String system, Object... args) {
        return format(text, args);
    }

    private static String format(String text, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String result = text;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
