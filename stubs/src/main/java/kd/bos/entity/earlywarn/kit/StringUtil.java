// Stand-in for the Cosmic platform's kd.bos.entity.earlywarn.kit.StringUtil: string helpers of the early-warning service.
package kd.bos.entity.earlywarn.kit;

import java.util.regex.Pattern;

public class StringUtil {

    /** Splits on a literal separator (not a regex). */
    public static String[] split(String text, String separator) {
        return text.split(Pattern.quote(separator), -1);
    }
}
