// Stand-in for the Cosmic platform's kd.bos.exception.KDBizException: a business error shown to the user as its message.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("bos.biz", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
