// Stand-in for the Cosmic platform's kd.bos.dataentity.resource.ResManager: returns the text itself, with %1, %2... filled in.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String system, Object... args) {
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
