package kd.epm.eb.common.ebcommon.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    /** The throwable with its whole stack trace. */
    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The message of the deepest cause (its class name when it has no message). */
    public static String getMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String msg = root.getMessage();
        if (msg == null || msg.isEmpty()) {
            msg = e.getMessage();
        }
        return msg == null || msg.isEmpty() ? root.getClass().getName() : msg;
    }

    /** The deepest cause's text followed by at most maxLines of its stack frames. */
    public static String generateFirstThreadCauseMessageInfo(Throwable e, int maxLines) {
        if (e == null) {
            return "";
        }
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder(root.toString());
        StackTraceElement[] frames = root.getStackTrace();
        for (int i = 0; i < frames.length && i < maxLines; i++) {
            sb.append("\n\tat ").append(frames[i]);
        }
        return sb.toString();
    }
}
