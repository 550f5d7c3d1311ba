// Stand-in for the Cosmic platform's kd.bos.exception.KDException: an unchecked platform exception carrying an
// ErrorCode; its message is the code's message formatted with the args (%s / %1 placeholders).
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args, cause));
        if (cause != null) {
            initCause(cause);
        }
    }

    static String format(ErrorCode errorCode, Object[] args, Throwable cause) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg == null) {
            return cause == null ? null : cause.getMessage();
        }
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                msg = msg.replace("%" + (i + 1), String.valueOf(args[i]));
            }
            if (msg.contains("%s")) {
                try {
                    msg = String.format(msg, args);
                } catch (RuntimeException ignored) {
                    // not a format pattern: keep the text
                }
            }
        } else if (msg.contains("%s") && cause != null) {
            msg = msg.replace("%s", String.valueOf(cause.getMessage()));
        }
        return msg;
    }
}
