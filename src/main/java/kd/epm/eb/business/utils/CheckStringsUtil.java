package kd.epm.eb.business.utils;

import java.util.regex.Pattern;

public class CheckStringsUtil {

    private static final Pattern NUM_LETTER = Pattern.compile("^[0-9A-Za-z]+$");

    /** Whether the number holds only half-width digits and letters (it may start with a digit). */
    public static boolean checkAllowNumStart(String number) {
        return number != null && NUM_LETTER.matcher(number).matches();
    }
}
